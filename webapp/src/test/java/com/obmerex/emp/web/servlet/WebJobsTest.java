/*
 * Exercises the webapp's jobs outside the plain request path over HTTP against the embedded Jetty
 * that WebappServer runs: chart images, a PDF download, a multipart upload with its progress page,
 * the soft keyboard with its verify pin, and task menus. Text pages go through
 * WebappServer.http(). Binary responses go through get(), which keeps the connection in con so the
 * test can check headers afterwards. Each test starts with its own default CookieManager.
 * session() finds the server-side HttpSession behind this client's cookie, so a test can read
 * values the webapp stored there, such as the pin it drew.
 */
package com.obmerex.emp.web.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.session.SessionHandler;
import org.junit.Before;
import org.junit.Test;

import com.obmerex.emp.web.WebappServer;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * The web jobs beside the request path (charts, PDF, upload and its progress, soft keyboard and
 * verify pin, task menus) from an HTTP client against the webapp in the embedded Jetty.
 */
public class WebJobsTest {

	/**
	 * Three rows for the chart and report views, with Apples given twice (30 and 10) beside Pears
	 * at 50.
	 */
	private static final String ROWS = "rows.k=Apples&rows.v=30&rows.k=Pears&rows.v=50&rows.k=Apples&rows.v=10";

	private final WebappServer server = new WebappServer();

	/**
	 * Connection of the last get(), kept so content type and headers can be checked after the body
	 * is read.
	 */
	private HttpURLConnection con;

	@Before
	public void newClient() {
		CookieHandler.setDefault(new CookieManager());
	}

	/** GET the URI as bytes */
	private byte[] get(String uri) throws Exception {
		// uri is relative to WebappServer.base(), e.g. "pie.do?…".
		con = (HttpURLConnection) new URL(WebappServer.base() + uri).openConnection();
		return read(con);
	}

	private static byte[] read(HttpURLConnection con) throws Exception {
		// Error statuses are read from the error stream so their bodies are returned rather than
		// raising.
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		in.transferTo(buf);
		return buf.toByteArray();
	}

	private String page(String uri, String form) throws Exception {
		return server.http(form == null ? "GET" : "POST", uri, "application/x-www-form-urlencoded", form);
	}

	private BufferedImage image(String uri) throws Exception {
		byte[] data = get(uri);
		// Fails before decoding when the view did not answer with a JPEG.
		assertEquals("image/jpeg", con.getContentType());
		return ImageIO.read(new ByteArrayInputStream(data));
	}

	/** the HTTP session of this client in the webapp */
	private static HttpSession session() {
		String id = null;
		// Keeps the last JSESSIONID cookie in the store.
		for (HttpCookie cookie : ((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies())
			if ("JSESSIONID".equals(cookie.getName()))
				id = cookie.getValue();
		SessionHandler sessions = WebappServer.webapp().getSessionHandler();
		// getId turns the cookie value into the plain session id the handler's lookup takes.
		return sessions.getSession(sessions.getSessionIdManager().getId(id));
	}

	@Test
	public void chartViewsWriteJPEGsOfTheRows() throws Exception {
		BufferedImage pie = image("pie.do?" + ROWS);
		assertEquals(500, pie.getWidth());
		assertEquals(350, pie.getHeight());
		assertEquals(500, image("bar.do?" + ROWS).getWidth());

		assertTrue(page("samples.do", null).contains("samples=0"));
		// reEnt=1 adds each posted sample; after three posts the page reports samples=3, which the
		// time chart then plots.
		page("samples.do", "reEnt=1&time=2026-12-01&free=300&total=512");
		page("samples.do", "reEnt=1&time=2026-12-02&free=280&total=512");
		assertTrue(page("samples.do", "reEnt=1&time=2026-12-03&free=350&total=1024").contains("samples=3"));
		assertEquals(600, image("samples.do?viewId=timeChart").getWidth());
	}

	@Test
	public void pdfViewDownloadsTextAndTable() throws Exception {
		// locale=en_US selects the English labels the assertions look for.
		byte[] pdf = get("report.do?locale=en_US&note=Quarter+four&" + ROWS);
		assertEquals("application/pdf", con.getContentType());
		assertEquals("attachment;filename=\"report.pdf\"", con.getHeaderField("Content-Disposition"));
		String text = new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
		assertTrue(text, text.contains("Sales report") && text.contains("Note: Quarter four")
				&& text.contains("Item") && text.contains("Amount") && text.contains("Pears") && text.contains("50"));
	}

	@Test
	public void uploadOfTwoFilesWithProgress() throws Exception {
		page("signOn.do", "userName=uploader");
		assertTrue(page("upload.do", null).contains("multipart/form-data"));
		// A short text file with mixed CRLF and LF line ends; its byte length is compared with
		// what the server reports.
		byte[] small = "first file\r\nline 2\n".getBytes(StandardCharsets.UTF_8);
		// 400000 bytes put the form's midpoint well inside this file's data, so the upload is
		// still open when progress is polled.
		byte[] big = new byte[400000];
		Arrays.fill(big, (byte) 'x');
		String boundary = "XyZbound";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\ntwo files\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"a.txt\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(small);
		body.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file2\"; filename=\"big.bin\"\r\n\r\n")
				.getBytes(StandardCharsets.UTF_8));
		body.write(big);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		byte[] form = body.toByteArray();

		HttpURLConnection upload = (HttpURLConnection) new URL(WebappServer.base() + "upload.do").openConnection();
		upload.setDoOutput(true);
		// With a fixed length, bytes go to the server as they are written instead of being
		// buffered until the end. The server also learns the total size, which the progress page
		// shows.
		upload.setFixedLengthStreamingMode(form.length);
		upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = upload.getOutputStream();
		// Only the first half is sent and flushed, leaving the request open in the middle.
		out.write(form, 0, form.length / 2);
		out.flush();
		String status = "";
		// Polls the status page up to 50 times, 100 ms apart. It stops early once the page shows
		// "Uploaded:".
		for (int i = 0; i < 50 && !status.contains("Uploaded:"); i++) {
			Thread.sleep(100);
			status = page("uploadStatus.do", null);
		}
		// The progress page shows a bar and the total it expects, equal to form.length.
		assertTrue(status, status.contains("prog-bar") && status.contains("out&nbsp;of&nbsp;" + form.length));
		// The rest of the body completes the request, and only then is the upload's response read.
		out.write(form, form.length / 2, form.length - form.length / 2);
		out.close();
		String result = new String(read(upload), StandardCharsets.UTF_8);
		assertTrue(result, result.contains("status=received note=two files")
				&& result.contains("file1: a.txt (" + small.length + " bytes)") && result.contains("file2: big.bin (" + big.length + " bytes)"));
		assertTrue(page("uploadStatus.do", null).contains("Complete."));
	}

	@Test
	public void softKeyboardAndVerifyPin() throws Exception {
		// The FULL keyboard is drawn at about the requested size; 450 wide is expected to give at
		// least 440.
		assertTrue(image("dynPassword.do?type=FULL&width=450&height=150").getWidth() >= 440);
		String form = page("pinCheck.do", null);
		assertTrue(form, form.contains("dynPassword.do") && form.contains("cmd=verifyPin&length=4"));
		// the key order the password tag kept: key p of the number pad shows "1234567890"[order[p]]
		int[] order = (int[]) session().getAttribute("DYN_PASS_TABLE");
		assertEquals(10, order.length);
		assertTrue(image("dynPassword.do?width=200&height=90").getWidth() >= 190);
		// Drawing the verify pin image stores the pin in the session under verfyPin, where the
		// test reads it.
		assertTrue(image("dynPassword.do?cmd=verifyPin&length=4") != null);
		String pin = (String) session().getAttribute("verfyPin");
		assertEquals(4, pin.length());

		// The correct pin with an X appended must be refused.
		assertTrue(page("pinCheck.do", "pin=" + pin + "X&password=1").contains("error=Wrong verify pin"));

		// The form and pin image are loaded again, and both the key order and the pin are re-read
		// so they match what the session now holds.
		page("pinCheck.do", null);
		order = (int[]) session().getAttribute("DYN_PASS_TABLE");
		image("dynPassword.do?cmd=verifyPin&length=4");
		pin = (String) session().getAttribute("verfyPin");
		// clicking the keys that show 1, 2, 3, 4 posts the unshuffled keys at those places
		String keys = "1234567890", typed = "";
		// E.g. if order[4] is 0, key 4 shows "1", so typing 1 sends keys.charAt(4), which is "5".
		for (char c : "1234".toCharArray())
			for (int p = 0; p < 10; p++)
				if (keys.charAt(order[p]) == c)
					typed += keys.charAt(p);
		String page = page("pinCheck.do", "pin=" + pin + "&password=" + typed);
		// The webapp maps the posted keys back through the stored order and recovers 1234.
		assertTrue(page, page.contains("status=pin accepted password=1234"));
	}

	@Test
	public void taskMenusOfTheTaskFile() throws Exception {
		// The top menu's links load the left div with child nodes and the content div with tasks
		// such as calc.
		String menu = page("taskInfo.do?cmd=task&divId=top", null);
		assertTrue(menu, menu.contains("updateDivContent('/emp/taskInfo.do?cmd=task&pNodeID=daily&divId=left', 'left'")
				&& menu.contains("'/emp/calc.do', 'content'") && menu.contains(">Daily work</a>"));
		// A node's children in the left div come as a list.
		menu = page("taskInfo.do?cmd=task&pNodeID=daily&divId=left", null);
		assertTrue(menu, menu.contains("<ul>") && menu.contains(">Upload files</a>"));
		menu = page("taskInfo.do?cmd=relativeTask&taskInfoId=calc", null);
		assertTrue(menu, menu.contains(">Pie chart</a>") && menu.contains(">PDF report</a>"));
		assertTrue(page("taskInfo.do?cmd=helpItem&taskInfoId=calc", null).contains("Help Item1 for calc"));
		// no div and the last (content) div have no menu
		assertEquals("", page("taskInfo.do?cmd=task", null));
		assertEquals("", page("taskInfo.do?cmd=task&divId=content", null));

		// The static menu writes every group as nested DIVs at once, each task with an id.
		menu = page("taskStatic.do?cmd=task", null);
		assertTrue(menu, menu.contains("<DIV id=\"subMenu\"><DIV id=\"daily\">") && menu.contains("id=\"m_report\""));
		menu = page("taskWML.do?cmd=task&pNodeID=reports", null);
		assertTrue(menu, menu.contains("/emp/report.do?_TSKID=report\">PDF report</a>") && menu.contains("Prev</a>"));
		// With a parent node, the menu offers a Prev link back to the top level beside its tasks.
		menu = page("taskView.do?cmd=task&pNodeID=daily&locale=en_US", null);
		assertTrue(menu, menu.contains("?cmd=task\">Prev</a>") && menu.contains("?_TSKID=calc\">Calculator</a>"));
		// The task tree is returned as XML with groups, default tasks and related tasks.
		menu = page("taskTree.do?locale=en_US", null);
		assertTrue(menu, menu.contains("<TaskGroup id=\"reports\"  dftTaskId=\"pie\"  label=\"Reports\" >")
				&& menu.contains("<relatedTask taskId=\"report\"/>"));
	}
}
