/*
 * Builds one multipart body by hand: two values for the same field, a text file named with Windows
 * folders, and a 1500-byte file. Both resolvers must turn it into the same fields and files, as
 * assertParsed checks. The own resolver also writes uploaded files under a temp root and reports
 * progress to a listener. A third test covers a file input left empty and values with surrounding
 * spaces.
 */
package com.obmerex.emp.web.multipart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obmerex.emp.web.multipart.commons.CommonsMultipartResolver;
import com.obmerex.emp.web.multipart.implement.EMPMultipartResolver;
import com.obmerex.emp.web.servlet.EMPUploadListener;
import com.obmerex.emp.web.servlet.RequestStub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Parsing of multipart forms into fields (name to String[]) and files, by the own parser and by
 * commons-fileupload.
 */
public class MultipartResolverTest {

	/**
	 * Each part opens with "--" and this boundary, and the body closes with "--", the boundary and
	 * "--".
	 */
	private static final String BOUNDARY = "XyZbound";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** lines with CRLF, and a file longer than the parser's buffer that has no line end */
	private static final byte[] TEXT = "a\r\nb\r\n".getBytes(StandardCharsets.UTF_8);
	private static final byte[] LONG = new byte[1500];
	static {
		// Only 'y' bytes, so the long file contains no CR or LF at all.
		Arrays.fill(LONG, (byte) 'y');
	}

	/**
	 * Part order matters: getParameterValues must give "red" before "blue".
	 */
	private static HttpServletRequest form() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		part(body, "name=\"tag\"", "red".getBytes(StandardCharsets.UTF_8));
		part(body, "name=\"tag\"", "blue".getBytes(StandardCharsets.UTF_8));
		// The file name carries the client's folders with backslashes; the own parser names its
		// temp file a.txt only.
		part(body, "name=\"text\"; filename=\"C:\\docs\\a.txt\"", TEXT);
		part(body, "name=\"long\"; filename=\"long.bin\"", LONG);
		// The closing delimiter ends the form.
		body.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return RequestStub.withBody("/app/upload.do", "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
	}

	private static void part(ByteArrayOutputStream body, String disposition, byte[] content) throws Exception {
		// A part is a delimiter line, a Content-Disposition header, a blank line, the content,
		// then CRLF; in multipart that CRLF belongs to the next delimiter, so TEXT keeps its own
		// trailing CRLF.
		body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n")
				.getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write("\r\n".getBytes(StandardCharsets.UTF_8));
	}

	private static void assertParsed(MultipartHttpServletRequest request) throws Exception {
		// A repeated field gives all its values in order, and getParameter gives the first.
		assertArrayEquals(new String[] { "red", "blue" }, request.getParameterValues("tag"));
		assertEquals("red", request.getParameter("tag"));
		MultipartFile text = (MultipartFile) request.getFiles().get("text");
		// Only the ending is checked, so a resolver passes whether or not it keeps the client's
		// folders.
		assertTrue(text.getOriginalFileName().endsWith("a.txt"));
		// The content must match byte for byte, including TEXT's final CRLF.
		assertArrayEquals(TEXT, text.getContent());
		MultipartFile file = (MultipartFile) request.getFiles().get("long");
		// Both the size and every byte must match, even though the file is longer than the
		// parser's buffer and has no line end.
		assertEquals(LONG.length, file.getSize());
		assertArrayEquals(LONG, file.getContent());
	}

	@Test
	public void ownParserWritesTheFilesToTempFilesAndReportsProgress() throws Exception {
		EMPMultipartResolver resolver = new EMPMultipartResolver();
		// Temp files go under this folder, where the test counts them.
		resolver.setTempFileRootPath(tmp.getRoot().getPath());
		HttpServletRequest request = form();
		assertTrue(resolver.isMultipart(request));
		// A request without a multipart content type is not multipart.
		assertFalse(resolver.isMultipart(RequestStub.create("/app", "/app/x.do")));

		EMPUploadListener listener = new EMPUploadListener();
		MultipartHttpServletRequest multipart = resolver.resolverMultipart(request, listener);
		assertParsed(multipart);
		// the file parameter names the temp file, without the client's folders
		assertEquals(tmp.getRoot().getPath() + "/a.txt", multipart.getParameter("text"));
		// Two temp files are written: one for a.txt and one for the long file.
		assertEquals(2, tmp.getRoot().list().length);
		assertEquals("done", listener.getFileUploadStatus().getCurrentStatus());
		// The listener must have counted the whole body, all of its content length.
		assertEquals(request.getContentLength(), listener.getFileUploadStatus().getBytesRead());
	}

	@Test
	public void commonsFileUploadGivesTheSameFieldsAndFiles() throws Exception {
		CommonsMultipartResolver resolver = new CommonsMultipartResolver();
		HttpServletRequest request = form();
		assertTrue(resolver.isMultipart(request));
		// The commons resolver is given null where the own resolver got a listener.
		assertParsed(resolver.resolverMultipart(request, null));
	}

	@Test
	public void anEmptyFileInputGivesNoFileAndRepeatedValuesStayAsSent() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		part(body, "name=\"tag\"", " red ".getBytes(StandardCharsets.UTF_8));
		part(body, "name=\"tag\"", " blue ".getBytes(StandardCharsets.UTF_8));
		// A file input with an empty file name and no content.
		part(body, "name=\"none\"; filename=\"\"", new byte[0]);
		body.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
		String type = "multipart/form-data; boundary=" + BOUNDARY;

		EMPMultipartResolver own = new EMPMultipartResolver();
		own.setTempFileRootPath(tmp.getRoot().getPath());
		MultipartHttpServletRequest request = own.resolverMultipart(RequestStub.withBody("/app/upload.do", type, body.toByteArray()), null);
		// Leading and trailing spaces of the values are kept.
		assertArrayEquals(new String[] { " red ", " blue " }, request.getParameterValues("tag"));
		assertFalse(request.getFiles().containsKey("none"));
		// No temp file is written for the empty file input.
		assertEquals(0, tmp.getRoot().list().length);

		request = new CommonsMultipartResolver().resolverMultipart(RequestStub.withBody("/app/upload.do", type, body.toByteArray()), null);
		assertArrayEquals(new String[] { " red ", " blue " }, request.getParameterValues("tag"));
	}
}
