/*
 * Serves JPEG images for an on-screen password keyboard and for a verify-pin picture, choosing
 * between them with the cmd request parameter. On the first request, or when setRootPath is
 * called, configured background images are loaded relative to a root path, and the volatile
 * imageLoaded flag with double-checked locking keeps this to one load. Keyboard images read a key
 * order array from the session and draw each key's character in the slot that order assigns, on
 * either a 47-key full layout or a 10-digit pad scaled to the requested size. Pin images get a
 * fresh random string, which is stored in the session and rendered with optional noise lines. Both
 * paths write the JPEG straight to the response, and doRequest returns null, logging any exception
 * instead of rethrowing it.
 */
package com.obmerex.emp.web.dynpassword;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.session.Session;
import com.obmerex.emp.web.servlet.ModelAndView;
import com.obmerex.emp.web.servlet.mvc.EMPRequestController;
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
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 动态密码键盘生成类。 根据JSP的参数，动态生成图片。
 * <p>支持参数：
 * <li>1）width: 键盘宽度，默认为400.像素为单位。
 * <li>2）height: 键盘高度，默认为120.像素为单位。
 * <li>3）capsLock: 是否大写，true或false，默认为false
 * <li>4) type: 什么样的键盘类型， FULL是全键盘，否则为小键盘。
 */
public class DynamicPasswordController extends EMPRequestController {

	/**
	 * Unshifted key characters in full-keyboard order, row by row as 13, 13, 11 and 10 keys.
	 * keyValue2 holds the shifted characters at the same indexes, so one key order array from the
	 * session permutes either set. Both strings are 47 characters long, and drawKeyboardImage
	 * sizes its arrays from keyValue alone.
	 */
	private static String keyValue = "`1234567890-=qwertyuiop[]\\asdfghjkl;'zxcvbnm,./"; //$NON-NLS-1$
	private static String keyValue2 = "~!@#$%^&*()_+QWERTYUIOP{}|ASDFGHJKL:\"ZXCVBNM<>?"; //$NON-NLS-1$

	/**
	 * Character pool handed to DynamicPasswordBean each time a pin is generated.
	 */
	private String verifyChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRST"; //$NON-NLS-1$
	
	
	/**
	 * Default keyboard size in pixels. It is used when the request's width or height is missing,
	 * not a number, below 1 or above MAX_IMAGE_SIZE.
	 */
	int keyboardWidth = 400;
	int keyboardHeight = 120;
	
	/**
	 * Shared by every instance. Each noisy pin image adds its post-incremented value to the clock,
	 * so two images made in the same millisecond still seed Random differently.
	 */
	private static int seed = 0;
	
	private String fullBackImage; // ==null,表示不加载图片，使用内部提供的键盘绘制。
	private String numBackImage; // ==null,表示不加载图片，使用内部提供的键盘绘制。
	/**
	 * Set by loadImage through Toolkit.getImage, which returns before the pixels are decoded, so
	 * drawing code must check whether drawImage finished.
	 */
	private Image fullImage;
	private Image numImage;


	private String verifyFontName = "Arial";
	private int verifyWidth = 84;
	private int verifyHeight = 24;
	/**
	 * Longest pin a request gets. A length parameter can only shorten it, and no further than
	 * MIN_PIN_LENGTH.
	 */
	private int verifyPinLength = 6;

	/** The shortest verify pin a request may ask for: the pin tags' default length. */
	private static final int MIN_PIN_LENGTH = 4;

	/** A requested image width or height above this, or below 1, gives the configured size. */
	private static final int MAX_IMAGE_SIZE = 2000;
	
	private int verifyPinFontSize = 24;
	
	/**
	 * RGB background of the pin image as 0xRRGGBB. Color(int) ignores any bits above the low 24.
	 */
	private int backColor = 0xff00ff;
	
	/**
	 * When true, each pin image gets width/3 randomly coloured lines before the text is drawn.
	 */
	private boolean randomLine = false;

	private String keyFontName = "Arial";
	
	private String rootPath;

	/**
	 * Volatile, so the unlocked first check in doRequest sees true only after rootPath and the
	 * images have been set, whether under the lock or by setRootPath.
	 */
	private volatile boolean imageLoaded = false;

	// 生成动态键盘或验证码图片
	public ModelAndView doRequest(HttpServletRequest request,
			HttpServletResponse response) {

		try {
			// openMonitor and accessInfo come from EMPRequestController. When monitoring is on,
			// each request is counted before any drawing.
			if (this.openMonitor) {
				this.accessInfo.newAccess();
			}
			// 需加载图片
			if (!imageLoaded) {
				// Only the first request to reach this point reads the root path attribute and
				// loads the images, and later requests skip the lock through the volatile flag. If
				// setRootPath already ran, the flag is true and the request attribute is never
				// read.
				synchronized (this) {
					if (!imageLoaded) {
						rootPath = (String) request
								.getAttribute(EMPConstance.ATTR_ROOTPATH);
						loadImage();
						imageLoaded = true;
					}
				}
			}

			// Any cmd other than verifyPin, including none, produces a keyboard image.
			String action = request.getParameter("cmd");
			if ("verifyPin".equals(action)) {
				this.doOutputCertifyPinImage(request, response);
				return null;
			}

			this.doOutputKeyImage(request, response);

		} catch (Exception e) {
			// Every failure is logged and swallowed, including a non-numeric length parameter or
			// an I/O error while writing. The caller still gets null, and the response may already
			// be partly written.
			EMPLog.log(EMPConstance.EMP_DYN_PASSWORD, EMPLog.ERROR, 0,
					"Exception: ", e); //$NON-NLS-1$
		}
		// The image has already been written to the response, so no ModelAndView is produced.
		return null;
	}

	private void doOutputKeyImage(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// 先从session中获取关键字的位置。

		// 必需从SessionManager中获取！！！
		Session session = null;
		// Without a session manager no key order can be read, so the keyboard is drawn in its
		// default order.
		if (this.getSessionManager() == null) {
			EMPLog
					.log(
							EMPConstance.EMP_DYN_PASSWORD,
							EMPLog.ERROR,
							0,
							"SessionManager not set, dynamicPass will not work will!"); //$NON-NLS-1$

		} else {
			session = this.getSessionManager().getSession(request, response,
					true);
		}

		int[] keySerial = (int[]) null;

		if (session != null) {

			// For each drawn slot, the array holds the index of the character shown there. While
			// the attribute is absent it stays null and the default order is drawn.
			keySerial = (int[]) session
					.getAttribute(EMPConstance.ATTR_DYN_PASS_ORDER);
		}


		String widthStr = request.getParameter("width");
		String heightStr = request.getParameter("height");
		int width = keyboardWidth;
		int height = keyboardHeight;
		// A null or non-numeric value throws NumberFormatException, which is ignored. Width is
		// parsed first, so width=500 with a bad height keeps 500 and the default height.
		try {

			width = Integer.parseInt(widthStr);
			height = Integer.parseInt(heightStr);

		} catch (Exception e) {
		}
		// Both dimensions are reset together: width=5000 with height=100 becomes 400 by 120, not
		// just a new width.
		if (width < 1 || height < 1 || width > MAX_IMAGE_SIZE || height > MAX_IMAGE_SIZE) {
			width = keyboardWidth;
			height = keyboardHeight;
		}

		String capsStr = request.getParameter("capsLock");
		// Only the exact string true selects shifted characters, so TRUE or 1 give lowercase.
		boolean capsLock = "true".equals(capsStr);

		BufferedImage image;
		String keyBoardType = request.getParameter("type");
		// Any type other than exactly FULL, including none, gives the numeric pad.
		if ("FULL".equals(keyBoardType)) {
			image = this.drawKeyboardImage(width, height,
					capsLock, keySerial);
		}else{
			image = this.drawNumKeyboardImage(width, height, keySerial);
		}

		// These headers forbid caching, so each fetch reflects the session's current key order.
		response.setContentType("image/jpeg"); //$NON-NLS-1$
		response.setHeader("Pragma", "No-cache"); //$NON-NLS-2$ //$NON-NLS-1$
		response.setHeader("Cache-Control", "no-cache"); //$NON-NLS-2$ //$NON-NLS-1$
		response.setDateHeader("Expires", 0); //$NON-NLS-1$
		
		
		OutputStream outputStream = null;

		try {

			outputStream = response.getOutputStream();

			JPEGImageEncoder encoder = JPEGCodec
					.createJPEGEncoder(outputStream);
			encoder.encode(image);
			outputStream.flush();
			// The stream is closed here only on success. An IOException goes up to doRequest,
			// which logs it.
			outputStream.close();
			
		} catch (IOException ex) {
			throw ex;
		}
	}
	/**
	 * 只根据序列号来绘制小键盘。
	 * 
	 * @param width
	 * @param height
	 * @param keySerial
	 * @return
	 */
	private BufferedImage drawNumKeyboardImage(int width,
			int height, int[] keySerial) {

		int x0;
		int y0;
		int space = 2; // 键盘之间的间隙,取2个像素。
		// Sizes snap to whole keys. For 400 by 120, keyWidth is 400/4-2=98 and width becomes
		// 4*100+2=402, while keyHeight is 120/3-2=38 and height becomes 3*40+2=122. The image is
		// built at the snapped size, not the requested one.
		int keyWidth = width / 4 - space;  // 4个按键。
		width = 4 * (keyWidth + space) + 2;
		int keyHeight = height / 3 - space;//3个
		height = 3 * (keyHeight + space) + 2;

		BufferedImage image = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_RGB);

		Graphics g = image.getGraphics();

		
		g.setColor(Color.LIGHT_GRAY);
		g.fillRect(0, 0, width, height);
		boolean drawKey = true;
		
		// drawImage returns false while numImage is still loading, so the background is used only
		// once fully decoded. Until then key frames and black text on grey are drawn instead.
		if (this.numBackImage != null && g.drawImage(numImage, 0, 0, null)) {

			drawKey = false;
			
			g.setColor(Color.WHITE);
		} else {

			g.setColor(Color.BLACK);
		}
		
		
		// Text is half the key height. charOffset centres a glyph as wide as A in each key, so
		// wider or narrower glyphs sit slightly off centre.
		int keyFontSize = keyHeight / 2;
		g.setFont(new Font(keyFontName, Font.PLAIN, keyFontSize));

		FontMetrics metrics = g.getFontMetrics();
		// 居中
		int charOffset = (keyWidth - metrics.charWidth('A')) / 2;
		x0 = 1;
		y0 = 1;
		final char[] keyChars = new char[] { '1', '2', '3', '4', '5', '6','7', '8', '9', '0' };

		
		char[] tmp;
		// keySerial needs at least ten entries, each from 0 to 9, and slot i shows
		// keyChars[keySerial[i]]; with keySerial[0]=3, slot 0 shows 4. A shorter array or an index
		// out of range throws ArrayIndexOutOfBoundsException, which doRequest logs.
		if (keySerial != null) {

			tmp = new char[10];
			for (int i = 0; i < 10; i++) {

				tmp[i] = keyChars[keySerial[i]];
			}

		} else {

			tmp = keyChars;
		}
		// The first two rows draw slots 0 to 3 and 4 to 7. Each text baseline sits one font height
		// below the key's top edge.
		for (int i = 0; i < 4; i++) {

			if (drawKey) {

				g.draw3DRect(x0 + i * (keyWidth + space), y0, keyWidth,
						keyHeight, true);
			}
			g.drawChars(tmp, i, 1,
					x0 + charOffset + i * (keyWidth + space),
					y0 + metrics.getHeight());
		}
		
		x0 = 1;       //重新起笔，x0
		y0 = y0 + keyHeight + space;
		
		for (int i = 0; i < 4; i++) {

			if (drawKey) {

				g.draw3DRect(x0 + i * (keyWidth + space), y0, keyWidth,
						keyHeight, true);
			}
			
			g.drawChars(tmp, 4 + i, 1,
					x0 + charOffset + i * (keyWidth + space),
					y0 + metrics.getHeight());
		}
		
		x0 = 1;    //重新起笔，x0
		y0 = y0 + keyHeight + space;
		
		
		// The last row draws slots 8 and 9, followed by two fixed keys, "<-" and "Ok", which
		// appear only when no background image was drawn.
		for (int i = 0; i < 2; i++) {

			if (drawKey) {

				g.draw3DRect(x0 + i * (keyWidth + space), y0, keyWidth,
						keyHeight, true);
			}
			g.drawChars(tmp, 8 + i, 1,
					x0 + charOffset + i * (keyWidth + space),
					y0 + metrics.getHeight());
		}
		
		
		if (drawKey) {

			g.draw3DRect(x0 + 2 * (keyWidth + space), y0, keyWidth,
					keyHeight, true);
			
			g.drawString("<-", x0 + charOffset + 2 * (keyWidth + space),
					y0 + metrics.getHeight());
			g.draw3DRect(x0 + 3 * (keyWidth + space), y0,
					keyWidth, keyHeight, true);
			g.drawString("Ok", x0
					+ charOffset + 3 * (keyWidth + space), y0
					+ metrics.getHeight());

		}
		return image;
	}


	
	
	/**
	 * 根据键盘序列来动态绘制键盘。
	 * 
	 * @param width
	 * @param height
	 * @param capsLock
	 * @param keySerial
	 * @return
	 */
	private BufferedImage drawKeyboardImage(int width,
			int height, boolean capsLock, int[] keySerial) {

		int x0;
		int y0;
		int space = 2; // 键盘之间的间隙,取2个像素。
		// For 400 by 120, keyWidth is 400/15-2=24 and width 15*26+2=392, while keyHeight is
		// 120/4-2=28 and height 4*30+2=122. Fifteen key widths cover the longest row: 13 keys plus
		// a double-width key.
		int keyWidth = width / 15 - space;
		width = 15 * (keyWidth + space) + 2;

		int keyHeight = height / 4 - space;
		height = 4 * (keyHeight + space) + 2;

		BufferedImage image = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_RGB);

		Graphics g = image.getGraphics();

		boolean drawKey = true;
		
		// Unlike the numeric pad, this waits for fullImage. It retries drawImage every 200 ms,
		// blocking the request thread, and stops only when drawing succeeds or checkImage reports
		// ERROR or ABORT.
		if (this.fullImage != null) {
			// 等待背景图片加载完成
			boolean ret = false;
			while (!ret) {

				ret = g.drawImage(this.fullImage, 0, 0, null);

				if (ret) {

					drawKey = false;
					break;
				}
				if ((Toolkit.getDefaultToolkit().checkImage(this.fullImage, -1, -1, null)
						& (ImageObserver.ERROR | ImageObserver.ABORT)) != 0) {
					break;
				}
				try {
					Thread.sleep(200);
				} catch (Exception e) {}
			}
		}
		// Because it runs after the loop, the grey fill covers anything a failed drawImage
		// painted.
		if (drawKey) {
			//如果图片尚未设置,则自绘一个灰色的矩形作为键盘的背景
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect( 0, 0, width, height);
			g.setColor(Color.BLACK);
		} else {

			g.setColor(Color.WHITE);
		}
		
		int keyFontSize = keyHeight / 2;
		g.setFont(new Font(keyFontName, Font.PLAIN, keyFontSize));

		FontMetrics metrics = g.getFontMetrics();
		int charOffset = (keyWidth - metrics.charWidth('A')) / 2;
		x0 = 1;
		y0 = 1;
		// 13 , 13 , 11 , 10
		final int len = keyValue.length();
		char[] keyChars = new char[len];
		// capsLock swaps the whole character set. Both strings have the same length, so getChars
		// with len taken from keyValue fills keyChars either way.
		if (!capsLock) {

			keyValue.getChars(0, len, keyChars, 0);
		} else {
			keyValue2.getChars(0, len, keyChars, 0);
		}

		
		char[] tmp;
		// keySerial needs at least 47 entries, each from 0 to 46, and slot i shows
		// keyChars[keySerial[i]].
		if (keySerial != null) {

			tmp = new char[len];
			for (int i = 0; i < len; i++) {

				tmp[i] = keyChars[keySerial[i]];
			}

		} else {

			tmp = keyChars;
		}

		// "`1234567890-=   <-";
		for (int i = 0; i < 13; i++) {

			drawKey = false;
			if (drawKey) {

				g.draw3DRect(x0 + i * (keyWidth + space), y0, keyWidth,
						keyHeight, true);
			}
			g.drawChars(tmp, i, 1,
					x0 + charOffset + i * (keyWidth + space),
					y0 + metrics.getHeight());
		}
		drawKey = false;
		if (drawKey) {

			g.draw3DRect(x0 + 13 * (keyWidth + space), y0, (keyWidth + space)
					* 2, keyHeight, true);
			Rectangle2D rec = metrics.getStringBounds("<--", g);
			int w = (int) rec.getWidth();
			int off = ((keyWidth + space) * 2 - w) / 2;

			if (off < 0) {

				off = 0;
			}
			g.drawString("<--", x0 + 13 * (keyWidth + space) + off, y0
					+ metrics.getHeight());
		}

		// qwertyuiop[]\
		x0 = 1 + keyWidth / 2;
		y0 = y0 + keyHeight + space;
		// Rows two to four start half a key, one key and one and a half keys further right, which
		// staggers them. They draw slots 13 to 25, 26 to 36 and 37 to 46.
		for (int i = 0; i < 13; i++) {

			drawKey = false;
			if (drawKey) {

				g.draw3DRect(x0 + i * (keyWidth + space), y0, keyWidth,
						keyHeight, true);
			}
			g.drawChars(tmp, 13 + i, 1,
					x0 + charOffset + i * (keyWidth + space),
					y0 + metrics.getHeight());

		}

		// asdfghjkl;'
		x0 = 1 + keyWidth;
		y0 = y0 + keyHeight + space;
		for (int i = 0; i < 11; i++) {

			drawKey = false;
			if (drawKey) {

				g.draw3DRect(x0 + i * (keyWidth + space), y0, keyWidth,
						keyHeight, true);
			}
			g.drawChars(tmp, 26 + i, 1,
					x0 + charOffset + i * (keyWidth + space),
					y0 + metrics.getHeight());
		}
		drawKey = false;
		if (drawKey) {

			g.draw3DRect(x0 + 11 * (keyWidth + space), y0, (keyWidth + space)
					* 3, keyHeight, true);
			Rectangle2D rec = metrics.getStringBounds("CapsLock", g);
			int w = (int) rec.getWidth();
			int off = ((keyWidth + space) * 2 - w) / 2;

			if (off < 0) {

				off = 0;
			}
			g.drawString("CapsLock", x0 + 11 * (keyWidth + space) + off, y0
					+ metrics.getHeight());
		}

		// zxcvbnm,./
		x0 = 1 + keyWidth + keyWidth / 2;
		y0 = y0 + keyHeight + space;
		for (int i = 0; i < 10; i++) {

			drawKey = false;
			if (drawKey) {

				g.draw3DRect(x0 + i * (keyWidth + space), y0, keyWidth,
						keyHeight, true);
			}
			g.drawChars(tmp, 37 + i, 1,
					x0 + charOffset + i * (keyWidth + space),
					y0 + metrics.getHeight());
		}
		drawKey = false;
		if (drawKey) {

			g
					.draw3DRect(x0 + 10 * (keyWidth + space), y0,
							(keyWidth + space) * 3 + keyWidth / 2, keyHeight,
							true);
			Rectangle2D rec = metrics.getStringBounds("Enter", g);
			int w = (int) rec.getWidth();
			int off = ((keyWidth + space) * 2 - w) / 2;

			if (off < 0) {

				off = 0;
			}
			g.drawString("Enter", x0 + 10 * (keyWidth + space) + off, y0
					+ metrics.getHeight());
		}

		return image;
	}

	/**
	 * 加载键盘所需要的图片文件。
	 */
	private void loadImage() {

		try {

			// Toolkit.getImage records the path and returns at once, so a missing file shows up
			// only when drawing fails, not here. The path is rootPath followed directly by the
			// configured name, with no separator added.
			if (this.fullBackImage != null) {
				this.fullImage = Toolkit.getDefaultToolkit().getImage(
						rootPath + this.fullBackImage);
			}
			
			if (this.numBackImage != null) {
				this.numImage = Toolkit.getDefaultToolkit().getImage(
						rootPath + this.numBackImage);
			}
			
		} catch (Exception e) {

			EMPLog.log(EMPConstance.EMP_DYN_PASSWORD, EMPLog.ERROR, 0,
					"Failed to load the image!", e);
		}

	}

	/**
	 * 输出图片验证码。 验证码为随机字符的组合。
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	private void doOutputCertifyPinImage(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		Session session = null;
		if (this.getSessionManager() == null) {
			
			EMPLog.log(EMPConstance.EMP_DYN_PASSWORD, EMPLog.ERROR, 0,
					"SessionManager not set, certify pin will not work will!");

		} else {
			session = this.getSessionManager().getSession(request, response,
					true);
		}


		// With verifyPinLength 6, length=2 gives max(4,2)=4 and then min(6,4)=4, while length=10
		// gives 6. A non-numeric value throws from parseInt, and the request ends in doRequest's
		// log with no image.
		int len = this.verifyPinLength;
		String lenStr = request.getParameter("length"); 
		if (lenStr != null) {
			// A page may ask for a shorter pin, but not for one shorter than MIN_PIN_LENGTH.
			len = Math.min(this.verifyPinLength, Math.max(MIN_PIN_LENGTH, Integer.parseInt(lenStr)));
		}

		String certifyPin = null;
		DynamicPasswordBean bean = new DynamicPasswordBean();
		certifyPin = bean.generateCertifyPin(len, this.verifyChars);

		// The pin is stored before drawing, so the session holds it even if rendering or writing
		// later fails, and each request replaces the previous pin. Without a session the pin is
		// drawn but kept nowhere.
		if (session != null) {
			session.setAttribute(EMPConstance.ATTR_VERIFY_PIN, certifyPin);
		}

		String widthStr = request.getParameter("width"); 
		String heightStr = request.getParameter("height");
		int width = this.verifyWidth;
		int height = this.verifyHeight;
		try {

			width = Integer.parseInt(widthStr);
			height = Integer.parseInt(heightStr);

		} catch (Exception e) {
		}

		// This 10 by 10 image only supplies a Graphics for measuring. The real image is the pin's
		// text width plus one O width of margin on each side, and one font line high.
		BufferedImage image = new BufferedImage(10, 10,
				BufferedImage.TYPE_INT_RGB);

		Graphics g = image.getGraphics();
		g.setFont(new Font(this.verifyFontName, Font.PLAIN, verifyPinFontSize));
		FontMetrics fontMetrics = g.getFontMetrics();
		int charWidth = fontMetrics.charWidth('O');
		width = fontMetrics.stringWidth(certifyPin) + charWidth*2;
		height = g.getFontMetrics().getHeight();

		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		g = image.getGraphics();
		g.setFont(new Font(this.verifyFontName, Font.PLAIN, verifyPinFontSize));
		
		Color color = new Color(this.backColor);
		g.setColor(color);
		g.fillRect(0, 0, width, height);

		int x0;

		int y0;

		g.setColor(Color.BLACK);

		FontMetrics metrics = g.getFontMetrics();

        // 画随机干扰线
		if(this.randomLine){
			// Lines use colours up to 0xfffffe and endpoints anywhere inside the image. They are
			// drawn before the text, so the white pin stays on top.
			Random random = new Random(System.currentTimeMillis() + seed++);
			for (int i = 0; i < width/3; i++) { 
				Color aColor = new Color(random.nextInt(0xffFFff));
				g.setColor(aColor); 
				x0 = random.nextInt(width); 
				y0 = random.nextInt(height); 
				int xe = random.nextInt(width); 
				int ye = random.nextInt(height); 
	 			g.drawLine(x0, y0, xe, ye);  
			}
		}
		
		// The image height equals the font's line height, so a baseline at ascent plus leading
		// leaves exactly the descent below the text and descenders are not clipped.
		x0 = charWidth; //两边补一个字符大小的空间.
		y0 = metrics.getHeight();
		y0 = metrics.getAscent()
				+ (metrics.getLeading());
		
		g.setColor(Color.WHITE); 
		g.drawString(certifyPin, x0, y0);

		OutputStream outputStream = null;
		try {

			// The stream is closed in finally on every path. Close errors are ignored so they
			// cannot replace an encode failure.
			outputStream = response.getOutputStream();
			response.setContentType("image/jpeg"); //$NON-NLS-1$
			response.setHeader("Pragma", "No-cache"); //$NON-NLS-2$ //$NON-NLS-1$
			response.setHeader("Cache-Control", "no-cache"); //$NON-NLS-2$ //$NON-NLS-1$
			response.setDateHeader("Expires", 0); //$NON-NLS-1$

			JPEGImageEncoder encoder = JPEGCodec
					.createJPEGEncoder(outputStream);
			encoder.encode(image);
			outputStream.flush();

		} catch (IOException ex) {
			throw ex;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ex1) {
					// Do Nothing!
				}
			}
		}
	}


	
	public String getName() {

		return name;
	}

	public void setName(String value) {

		name = value;
	}

	public void setId(String value) {

		name = value;
	}

	/**
	 * 获取该实体最后修改时间.
	 * 
	 * @param request
	 *            http请求的request对象.
	 * @return 最后修改时间.
	 */
	public long getLastModified(HttpServletRequest request) {
		// Returns -1, which reports the modification time as unknown.
		return -1L;
	}

	/**
	 * @return Returns the certifyFontName.
	 */
	public String getVerifyFontName() {
		return verifyFontName;
	}

	/**
	 * @param certifyFontName
	 *            The certifyFontName to set.
	 */
	public void setVerifyFontName(String certifyFontName) {
		this.verifyFontName = certifyFontName;
	}

	/**
	 * @return Returns the certifyHeight.
	 */
	public int getVerifyHeight() {
		return verifyHeight;
	}

	/**
	 * @param certifyHeight
	 *            The certifyHeight to set.
	 */
	public void setVerifyHeight(int certifyHeight) {
		this.verifyHeight = certifyHeight;
	}

	/**
	 * @return Returns the certifyWidth.
	 */
	public int getVerifyWidth() {
		return verifyWidth;
	}

	/**
	 * @param certifyWidth
	 *            The certifyWidth to set.
	 */
	public void setVerifyWidth(int certifyWidth) {
		this.verifyWidth = certifyWidth;
	}


	/**
	 * @return Returns the keyFontName.
	 */
	public String getKeyFontName() {
		return keyFontName;
	}

	/**
	 * @param keyFontName
	 *            The keyFontName to set.
	 */
	public void setKeyFontName(String keyFontName) {
		this.keyFontName = keyFontName;
	}

	/**
	 * @return Returns the verifyPinLength.
	 */
	public int getVerifyPinLength() {
		return verifyPinLength;
	}

	/**
	 * @param verifyPinLength
	 *            The verifyPinLength to set.
	 */
	public void setVerifyPinLength(int verifyPinLength) {
		// The length clamp applies min last, so a value below MIN_PIN_LENGTH becomes the length of
		// every pin.
		this.verifyPinLength = verifyPinLength;
	}

	/**
	 * @return Returns the keyboardHeight.
	 */
	public int getKeyboardHeight() {
		return keyboardHeight;
	}

	/**
	 * @param keyboardHeight
	 *            The keyboardHeight to set.
	 */
	public void setKeyboardHeight(int keyboardHeight) {
		this.keyboardHeight = keyboardHeight;
	}

	/**
	 * @return Returns the keyboardWidth.
	 */
	public int getKeyboardWidth() {
		return keyboardWidth;
	}

	/**
	 * @param keyboardWidth
	 *            The keyboardWidth to set.
	 */
	public void setKeyboardWidth(int keyboardWidth) {
		this.keyboardWidth = keyboardWidth;
	}

	/**
	 * @return Returns the fullBackImage.
	 */
	public String getFullBackImage() {
		return fullBackImage;
	}

	/**
	 * @param fullBackImage
	 *            The fullBackImage to set.
	 */
	public void setFullBackImage(String fullBackImage) {
		// Only loadImage reads this, so a change takes effect at the next setRootPath, or at the
		// first request if images are not loaded yet.
		this.fullBackImage = fullBackImage;
	}

	/**
	 * @return Returns the numBackImage.
	 */
	public String getNumBackImage() {
		return numBackImage;
	}

	/**
	 * @param numBackImage
	 *            The numBackImage to set.
	 */
	public void setNumBackImage(String numBackImage) {
		this.numBackImage = numBackImage;
	}

	/**
	 * @return Returns the verifyChars.
	 */
	public String getVerifyChars() {
		return verifyChars;
	}

	/**
	 * @param verifyChars
	 *            The verifyChars to set.
	 */
	public void setVerifyChars(String verifyChars) {
		// The new pool is used from the next pin request on.
		this.verifyChars = verifyChars;
	}

	/**
	 * @param value
	 *            The root path to set.
	 */
	public void setRootPath(String value) {
		// Loads the background images at once and marks them loaded, so doRequest never takes the
		// root path from a request afterwards. Calling this again reloads them from the new path.
		this.rootPath = value;
		this.loadImage();
		this.imageLoaded = true;
	}

	/**
	 * @return Returns the verifyPinFontSize.
	 */
	public int getVerifyPinFontSize() {
		return verifyPinFontSize;
	}

	/**
	 * @param verifyPinFontSize The verifyPinFontSize to set.
	 */
	public void setVerifyPinFontSize(int verifyPinFontSize) {
		this.verifyPinFontSize = verifyPinFontSize;
	}

	/**
	 * @return Returns the backColor.
	 */
	public int getBackColor() {
		return backColor;
	}

	/**
	 * @param backColor The backColor to set.
	 */
	public void setBackColor(int backColor) {
		this.backColor = backColor;
	}

	/**
	 * @return Returns the randomLine.
	 */
	public boolean isRandomLine() {
		return randomLine;
	}

	/**
	 * @param randomLine The randomLine to set.
	 */
	public void setRandomLine(boolean randomLine) {
		// Read on each pin request, so the change applies to the next image.
		this.randomLine = randomLine;
	}
}
