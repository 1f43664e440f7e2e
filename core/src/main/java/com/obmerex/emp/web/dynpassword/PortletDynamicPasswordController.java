/*
 * Renders images for a portlet on each render request: either a fresh verification-pin picture or
 * an on-screen keyboard, full or numeric. The pin text is stored in the session before it is
 * drawn. The keyboard's key order comes from an int array in the session. Optional background
 * pictures are read from disk once, either by setRootPath or lazily on the first request under a
 * double-checked lock. After that they are reused by every keyboard drawing. Sizes, fonts, pin
 * length and pin characters are configured through the setters, and request parameters can
 * override the image size.
 */
package com.obmerex.emp.web.dynpassword;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.Session;
import com.obmerex.emp.web.portlet.ModelAndView;
import com.obmerex.emp.web.portlet.mvc.EMPRequestController;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

/**
 * 动态口令设置
 * 
 */
public class PortletDynamicPasswordController extends EMPRequestController {
	/** 键盘字符，keyValue2 为大写状态下的字符 */
	private static String keyValue = "`1234567890-=qwertyuiop[]\\asdfghjkl;'zxcvbnm,./";
	/**
	 * Must stay exactly as long as keyValue, 47 characters, because drawKeyboardImage copies
	 * keyValue.length() characters from whichever string is chosen. Position i holds the shifted
	 * form of position i in keyValue.
	 */
	private static String keyValue2 = "~!@#$%^&*()_+QWERTYUIOP{}|ASDFGHJKL:\"ZXCVBNM<>?";

	/** 验证码的字符 **/
	private String verifyChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRST";

	/**
	 * Default keyboard size, used when the width or height parameters are missing, unparsable or
	 * outside 1..MAX_IMAGE_SIZE.
	 */
	int keyboardWidth = 400;
	int keyboardHeight = 120;
	

	/**
	 * Bumped once per pin image and added to the clock for the Random seed, so two pins drawn in
	 * the same millisecond still get different seeds.
	 */
	private static int seed = 0;

	/**
	 * Paths are relative to rootPath. When non-null, the keyboard is drawn over the loaded picture
	 * instead of drawn key frames, with white text.
	 */
	private String fullBackImage;
	private String numBackImage;
	/**
	 * Filled only by loadImage, and remain null if the read fails.
	 */
	private Image fullImage;
	private Image numImage;
	

	private String verifyFontName = "Arial";
	private int verifyWidth = 84;
	private int verifyHeight = 24;
	private int verifyPinLength = 6;

	/** A requested image width or height above this, or below 1, gives the configured size. */
	private static final int MAX_IMAGE_SIZE = 2000;
	private String keyFontName = "Arial";
	private String rootPath;
	/**
	 * Volatile, so the unsynchronized first check in doRenderRequest sees the write made inside
	 * the lock.
	 */
	private volatile boolean imageLoaded = false;

	/**
	 * 处理渲染请求，输出验证码图片或键盘图片
	 */
	@Override
	public ModelAndView doRenderRequest(RenderRequest request, RenderResponse response) throws Exception {
		// Any exception is logged and swallowed, and the method returns null in every case, since
		// the image has already been written to the response.
		try {
			// The first request takes the root path from the request attribute and loads the
			// pictures, unless setRootPath has already done so.
			if(!imageLoaded){
				synchronized (this) {
					if(!imageLoaded){
						rootPath = (String) request.getAttribute(EMPConstance.ATTR_ROOTPATH);
						loadImage();
						imageLoaded = true;
					}
				}
			}

			// Only cmd=verifyPin yields the pin image. Any other or missing value falls through to
			// the keyboard.
			String action = request.getParameter("cmd");

			if ("verifyPin".equals(action)) {
				doOutputCertifyPinImage(request, response);
				return null;
			}
			doOutputKeyImage(request, response);
			
			getSessionManager().getSession(request, response, false);
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_DYN_PASSWORD, EMPLog.ERROR, 0, "Exception: ", e);
		}

		return null;
	}

	/**
	 * 输出键盘图片
	 * 
	 * @param request
	 * @param response
	 * @throws PortletException
	 * @throws IOException
	 */
	private void doOutputKeyImage(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		// Looks up the session without creating one. The order attribute is a permutation of key
		// positions, and null means the natural order.
		Session session = getSessionManager().getSession(request, response, false);
		int[] keySerial = (int[]) session.getAttribute(EMPConstance.ATTR_DYN_PASS_ORDER);
		
		//图片宽度
		String widthStr = request.getParameter("width");
		String heightStr = request.getParameter("height");
		//默认宽度是400和高度是120
		int width = keyboardWidth;
		int height = keyboardHeight;
		// Each value is parsed separately, so a partial failure keeps whatever already parsed. For
		// example, width=300 with no height gives 300 x keyboardHeight.
		try {
			width = Integer.parseInt(widthStr);
			height = Integer.parseInt(heightStr);
		} catch (Exception e) {
		}
		// Reverts both dimensions together, even if only one is out of range.
		if (width < 1 || height < 1 || width > MAX_IMAGE_SIZE || height > MAX_IMAGE_SIZE) {
			width = keyboardWidth;
			height = keyboardHeight;
		}
		//输出键盘图片类型
		String capsStr = request.getParameter("capsLock");
		// Only the exact string "true" turns on the shifted characters.
		boolean capsLock = "true".equals(capsStr);

		String keyBoardType = request.getParameter("type");
		BufferedImage image;
		// Only type=FULL gives the 47-key board. Anything else, including no type, gives the
		// numeric pad.
		if ("FULL".equals(keyBoardType)) {
			image = drawKeyboardImage(width, height, capsLock, keySerial);
		} else {
			image = drawNumKeyboardImage(width, height, keySerial);
		}

		response.setContentType("image/jpeg");
		OutputStream outputStream = null;
		try {
			outputStream = response.getPortletOutputStream();
			JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(outputStream);
			encoder.encode(image);
			outputStream.flush();
		} catch (IOException ex) {
			throw ex;
		}
	}

	/**
	 * 画出数字键盘
	 * 
	 * @param width
	 *            键盘的宽度
	 * @param height
	 *            键盘的高度
	 * @return
	 */
	private BufferedImage drawNumKeyboardImage(int width, int height, int[] keySerial) {
		final int SPACE = 2; // 每个按钮的间隔

		// 获得每个按钮的长宽
		int keyWidth = width / 4 - SPACE;
		width = keyWidth * 4 + SPACE * 4 + 2;

		// 获得每个按钮的高度
		int keyHeight = height / 3 - SPACE;
		height = keyHeight * 3 + SPACE * 3 + 2;

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();

		// 画背景
		g.setColor(Color.LIGHT_GRAY);
		g.fillRect(0, 0, width, height);

		boolean drawKey = true;

		// The picture is drawn at its own size over the gray fill, with no key frames, and text
		// switches to white to show on it.
		if (numBackImage != null) {
			g.drawImage(numImage, 0, 0, null);
			drawKey = false;
			g.setColor(Color.WHITE);
		} else {
			// 画笔的颜色
			g.setColor(Color.BLACK);
		}

		// 字体的大小
		int keyFontSize = keyHeight / 2;
		// 字体
		g.setFont(new Font(keyFontName, Font.PLAIN, keyFontSize));

		FontMetrics metrics = g.getFontMetrics();
		// 居中的字体向右偏移的位移
		int charOffset = (keyWidth - metrics.charWidth('A')) / 2;

		int x0 = 1;
		int y0 = 1;

		char[] keyChars = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };
		// Key i shows the digit at keySerial[i]. For example, keySerial[0] = 3 puts '4' on the
		// first key. The array needs at least 10 entries, each in 0..9.
		if (keySerial != null) {
			char[] tmp = new char[keyChars.length];
			for (int i = 0; i < tmp.length; i++) {
				tmp[i] = keyChars[keySerial[i]];
			}
			keyChars = tmp;
		}
		// Digits are laid out 4, 4 and 2 over three rows, and the two spare slots of the last row
		// hold backspace and Ok.
		for (int i = 0; i < 4; i++) {
			if (drawKey) {
				// 画图标
				g.draw3DRect(x0 + i * (keyWidth + SPACE), y0, keyWidth, keyHeight, true);
			}
			// 画一个字
			g.drawChars(keyChars, i, 1, x0 + charOffset + i * (keyWidth + SPACE), y0 + metrics.getHeight());
		}

		x0 = 1;
		// Each row starts one key height plus a gap lower, back at the left border.
		y0 += keyHeight + SPACE;
		for (int i = 0; i < 4; i++) {
			if (drawKey) {
				// 画图标
				g.draw3DRect(x0 + i * (keyWidth + SPACE), y0, keyWidth, keyHeight, true);
			}
			// 画一个字
			g.drawChars(keyChars, 4 + i, 1, x0 + charOffset + i * (keyWidth + SPACE), y0 + metrics.getHeight());
		}

		x0 = 1;
		y0 += keyHeight + SPACE;
		for (int i = 0; i < 2; i++) {
			if (drawKey) {
				// 画图标
				g.draw3DRect(x0 + i * (keyWidth + SPACE), y0, keyWidth, keyHeight, true);
			}
			// 画一个字
			g.drawChars(keyChars, 8 + i, 1, x0 + charOffset + i * (keyWidth + SPACE), y0 + metrics.getHeight());
		}

		// Backspace and Ok are drawn only when there is no background picture.
		if (drawKey) {
			// 退格和回车
			g.draw3DRect(x0 + 2 * (keyWidth + SPACE), y0, keyWidth, keyHeight, true);
			g.drawString("<-", x0 + charOffset + 2 * (keyWidth + SPACE), y0 + metrics.getHeight());
			g.draw3DRect(x0 + 3 * (keyWidth + SPACE), y0, keyWidth, keyHeight, true);
			g.drawString("Ok", x0 + charOffset + 3 * (keyWidth + SPACE), y0 + metrics.getHeight());
		}

		return image;
	}

	/**
	 * 画出键盘
	 * 
	 * @param width
	 *            键盘的宽度
	 * @param height
	 *            键盘的高度
	 * @param capsLock
	 *            是否开启大写键
	 * @return
	 */
	private BufferedImage drawKeyboardImage(int width, int height, boolean capsLock, int[] keySerial) {
		final int SPACE = 2; // 每个按钮的间隔

		// 获得每个按钮的长宽
		int keyWidth = width / 15 - SPACE;
		width = keyWidth * 15 + SPACE * 15 + 2;

		// 获得每个按钮的高度
		int keyHeight = height / 4 - SPACE;
		height = keyHeight * 4 + SPACE * 4 + 2;

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();

		// 画背景
		boolean drawKey = true;
		// With a background picture, the gray fill is skipped and the picture alone forms the
		// backdrop.
		if (fullBackImage != null) {
			g.drawImage(fullImage, 0, 0, null);
			drawKey = false;
		}
		if (drawKey) {
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(0, 0, width, height);
			// 画笔的颜色
			g.setColor(Color.BLACK);
		} else {
			g.setColor(Color.WHITE);
		}

		// 字体的大小
		int keyFontSize = keyHeight / 2;
		// 字体
		g.setFont(new Font(keyFontName, Font.PLAIN, keyFontSize));

		FontMetrics metrics = g.getFontMetrics();
		// 居中的字体向右偏移的位移
		int charOffset = (keyWidth - metrics.charWidth('A')) / 2;

		int x0 = 1;
		int y0 = 1;

		// Both strings have the same length, so either case fills all 47 slots.
		int len = keyValue.length();
		char[] keyChars = new char[len];
		if (!capsLock) {
			keyValue.getChars(0, len, keyChars, 0);
		} else {
			keyValue2.getChars(0, len, keyChars, 0);
		}
		// keySerial must hold at least 47 entries in 0..46. Slot i shows the character found at
		// keySerial[i] in the chosen case.
		if (keySerial != null) {
			char[] tmp = new char[keyChars.length];
			for (int i = 0; i < tmp.length; i++) {
				tmp[i] = keyChars[keySerial[i]];
			}
			keyChars = tmp;
		}

		// The first row shows slots 0..12.
		for (int i = 0; i < 13; i++) {
			drawKey = false;
			if (drawKey) {
				// 画图标
				g.draw3DRect(x0 + i * (keyWidth + SPACE), y0, keyWidth, keyHeight, true);
			}
			// 画一个字
			g.drawChars(keyChars, i, 1, x0 + charOffset + i * (keyWidth + SPACE), y0 + metrics.getHeight());
		}

		drawKey = false;
		if (drawKey) {
			// 退格键占两个键位
			g.draw3DRect(x0 + 13 * (keyWidth + SPACE), y0, (keyWidth + SPACE) * 2, keyHeight, true);
			// 获得字符串大小
			Rectangle2D rec = metrics.getStringBounds("<--", g);
			int w = (int) rec.getWidth();
			int off = ((keyWidth + SPACE) * 2 - w) / 2;
			if (off < 0)
				off = 0;
			g.drawString("<--", x0 + 13 * (keyWidth + SPACE) + off, y0 + metrics.getHeight());
		}

		// Each lower row is indented by a further half key, giving a staggered layout. The rows
		// show slots 13..25, 26..36 and 37..46, which adds up to the 47 characters.
		x0 = 1 + keyWidth / 2;
		y0 += keyHeight + SPACE;
		for (int i = 0; i < 13; i++) {
			drawKey = false;
			if (drawKey) {
				// 画图标
				g.draw3DRect(x0 + i * (keyWidth + SPACE), y0, keyWidth, keyHeight, true);
			}
			// 画一个字
			g.drawChars(keyChars, 13 + i, 1, x0 + charOffset + i * (keyWidth + SPACE), y0 + metrics.getHeight());
		}

		x0 = 1 + keyWidth;
		y0 += keyHeight + SPACE;
		for (int i = 0; i < 11; i++) {
			drawKey = false;
			if (drawKey) {
				// 画图标
				g.draw3DRect(x0 + i * (keyWidth + SPACE), y0, keyWidth, keyHeight, true);
			}
			// 画一个字
			g.drawChars(keyChars, 26 + i, 1, x0 + charOffset + i * (keyWidth + SPACE), y0 + metrics.getHeight());
		}

		drawKey = false;
		if (drawKey) {
			// CapsLock, 占3个键位
			g.draw3DRect(x0 + 11 * (keyWidth + SPACE), y0, (keyWidth + SPACE) * 3, keyHeight, true);
			// 获得字符串大小
			Rectangle2D rec = metrics.getStringBounds("CapsLock", g);
			int w = (int) rec.getWidth();
			int off = ((keyWidth + SPACE) * 2 - w) / 2;
			if (off < 0)
				off = 0;
			g.drawString("CapsLock", x0 + 11 * (keyWidth + SPACE) + off, y0 + metrics.getHeight());
		}

		x0 = 1 + keyWidth + keyWidth / 2;
		y0 += keyHeight + SPACE;
		for (int i = 0; i < 10; i++) {
			drawKey = false;
			if (drawKey) {
				// 画图标
				g.draw3DRect(x0 + i * (keyWidth + SPACE), y0, keyWidth, keyHeight, true);
			}
			// 画一个字
			g.drawChars(keyChars, 37 + i, 1, x0 + charOffset + i * (keyWidth + SPACE), y0 + metrics.getHeight());
		}

		drawKey = false;
		if (drawKey) {
			// Enter 占3个半键位
			g.draw3DRect(x0 + 10 * (keyWidth + SPACE), y0, (keyWidth + SPACE) * 3 + keyWidth / 2, keyHeight, true);
			// 获得字符串大小
			Rectangle2D rec = metrics.getStringBounds("Enter", g);
			int w = (int) rec.getWidth();
			int off = ((keyWidth + SPACE) * 2 - w) / 2;
			if (off < 0)
				off = 0;
			g.drawString("Enter", x0 + 10 * (keyWidth + SPACE) + off, y0 + metrics.getHeight());
		}
		
		return image;
	}

	/**
	 * 写入绝对路径的图片资源到内存中
	 */
	private void loadImage() {
		try {
			if (fullBackImage != null) {
				fullImage = ImageIO.read(new File(rootPath + fullBackImage));
			}
			if (numBackImage != null) {
				numImage = ImageIO.read(new File(rootPath + numBackImage));
			}
		} catch (Exception e) {
			EMPLog.log(EMPConstance.EMP_DYN_PASSWORD, EMPLog.ERROR, 0, "Failed to load the image!", e);
		}
	}

	/**
	 * 输出验证码图片
	 * 
	 * @param request
	 * @param response
	 * @throws PortletException
	 * @throws IOException
	 */
	private void doOutputCertifyPinImage(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		// Creates the session if needed, because the pin must be stored for later comparison.
		Session session = getSessionManager().getSession(request, response, true);

		int len = verifyPinLength;

		//创建验证码
		String certifyPin = null;
		DynamicPasswordBean bean = new DynamicPasswordBean();
		// The pin is stored before drawing, so each request replaces the previous pin with the one
		// now shown.
		certifyPin = bean.generateCertifyPin(len, verifyChars);
		session.setAttribute(EMPConstance.ATTR_VERIFY_PIN, certifyPin);

		String widthStr = request.getParameter("width");
		String heightStr = request.getParameter("height");

		int width = verifyWidth;
		int height = verifyHeight;
		// Same parsing rule as the keyboard, but falling back to verifyWidth and verifyHeight.
		try {
			width = Integer.parseInt(widthStr);
			height = Integer.parseInt(heightStr);
		} catch (Exception e) {
			// do nothing
		}
		if (width < 1 || height < 1 || width > MAX_IMAGE_SIZE || height > MAX_IMAGE_SIZE) {
			width = verifyWidth;
			height = verifyHeight;
		}

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();

		// 画背景
		Color color = new Color(0x1a4876);
		g.setColor(color);
		g.fillRect(0, 0, width, height);

		// 字体的大小
		int certifyFontSize = height - 4;
		// 字体
		g.setFont(new Font(verifyFontName, Font.PLAIN, certifyFontSize));

		// 画笔的颜色
		g.setColor(Color.BLACK);

		FontMetrics metrics = g.getFontMetrics();

		//混淆字符
		Random random = new Random(System.currentTimeMillis() + (seed++));
		// Draws width/3 random lines, 28 for the default width of 84, in random colors with both
		// ends inside the image, before the text so the text stays on top.
		for (int i = 0; i < width / 3; i++) {
			Color aColor = new Color(random.nextInt(0xffffff));
			g.setColor(aColor);
			int x0 = random.nextInt(width);
			int y0 = random.nextInt(height);
			int xe = random.nextInt(width);
			int ye = random.nextInt(height);
			g.drawLine(x0, y0, xe, ye);
		}

		int x0 = 5;
		metrics.getHeight();
		// The baseline is placed at ascent plus leading so the glyph tops sit near the upper edge,
		// with a 5-pixel left margin.
		int y0 = metrics.getAscent() + metrics.getLeading();
		
		g.setColor(Color.WHITE);
		g.drawString(certifyPin, x0, y0);

		// To set the content type.
		OutputStream outputStream = null;
		try {
			response.setContentType("image/jpeg");
			outputStream = response.getPortletOutputStream();
			JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(outputStream);
			encoder.encode(image);
			outputStream.flush();
		} catch (IOException ex) {
			throw ex;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ex) {
					// ignore failure of closing
				}
			}
		}
	}

	@Override
	public String getName() {
		// Reads the inherited name field that both setName and setId write.
		return name;
	}

	@Override
	public void setName(String value) {
		name = value;
	}

	@Override
	public void setId(String value) {
		// The id is stored in the same name field, so whichever of setName and setId runs last
		// wins.
		name = value;
	}

	public String getVerifyFontName() {
		return verifyFontName;
	}

	public void setVerifyFontName(String certifyFontName) {
		this.verifyFontName = certifyFontName;
	}

	public int getVerifyHeight() {
		return verifyHeight;
	}

	public void setVerifyHeight(int certifyHeight) {
		this.verifyHeight = certifyHeight;
	}

	public int getVerifyWidth() {
		return verifyWidth;
	}

	public void setVerifyWidth(int certifyWidth) {
		this.verifyWidth = certifyWidth;
	}

	public String getKeyFontName() {
		return keyFontName;
	}

	public void setKeyFontName(String keyFontName) {
		this.keyFontName = keyFontName;
	}

	public int getVerifyPinLength() {
		return verifyPinLength;
	}

	public void setVerifyPinLength(int verifyPinLength) {
		this.verifyPinLength = verifyPinLength;
	}

	public int getKeyboardHeight() {
		return keyboardHeight;
	}

	public void setKeyboardHeight(int keyboardHeight) {
		this.keyboardHeight = keyboardHeight;
	}

	public int getKeyboardWidth() {
		return keyboardWidth;
	}

	public void setKeyboardWidth(int keyboardWidth) {
		this.keyboardWidth = keyboardWidth;
	}

	public String getFullBackImage() {
		return fullBackImage;
	}

	public void setFullBackImage(String fullBackImage) {
		this.fullBackImage = fullBackImage;
	}

	public String getNumBackImage() {
		return numBackImage;
	}

	public void setNumBackImage(String numBackImage) {
		this.numBackImage = numBackImage;
	}

	/**
	 * @return the verifyChars
	 */
	public String getVerifyChars() {
		return verifyChars;
	}

	/**
	 * @param verifyChars the verifyChars to set
	 */
	public void setVerifyChars(String verifyChars) {
		this.verifyChars = verifyChars;
	}

	@Override
	public void setRootPath(String value) {
		// Loads the background pictures at once and marks them loaded, so requests never read the
		// root path attribute. The background image paths must therefore be set before this call
		// to take effect.
		rootPath = value;
		loadImage();
		imageLoaded = true;
	}
}
