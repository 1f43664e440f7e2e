package com.obmerex.emp.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.ctg.client.JavaGateway;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.obmerex.emp.comm.MQ.MQConnectionImp;
import com.obmerex.emp.comm.MQ.MQConnectionPoolService;
import com.obmerex.emp.comm.http.HttpResource;
import com.obmerex.emp.component.factory.EMPFlowComponentFactory;
import com.obmerex.emp.core.Context;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs the operations of the webapp's biz/comm.xml through the factory built from the webapp's settings, against
 * the CICS and MQ stand-ins, two HTTP endpoints and an SMTP server on 127.0.0.1.
 */
public class CommTest {

	/**
	 * The path is resolved from the core module's working directory.
	 */
	static final String SETTINGS = "../webapp/src/main/webapp/WEB-INF/conf/emp/EMPFlowComponent.xml";

	static final String ANSWER = "0000000000012345";

	static EMPFlowComponentFactory factory;

	static HttpServer[] hosts = new HttpServer[2];

	/**
	 * One counter per host at the same index. Alive checks are not counted.
	 */
	static AtomicInteger[] hits = { new AtomicInteger(), new AtomicInteger() };

	static GreenMail mail;

	@BeforeClass
	public static void build() throws Exception {
		MQQueueManager.defineQueue("QM_EMP", "EMP.REQUEST");
		MQQueueManager.defineQueue("QM_EMP", "EMP.REPLY");
		for (int i = 0; i < 2; i++)
			startHost(i);
		mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
		// The mail operations authenticate with this user.
		mail.setUser("user@localhost", "user", "secret");
		mail.start();
		factory = new EMPFlowComponentFactory();
		factory.setName("CMISBiz"); // the name of web.xml, as the contexts of comm.xml name it
		factory.setRootContextName("rootCtx");
		factory.initializeComponentFactory("CMISBiz", SETTINGS);
	}

	@AfterClass
	public static void stop() {
		// Hosts are null-checked before stopping because a start may not have completed.
		for (int i = 0; i < 2; i++)
			if (hosts[i] != null)
				hosts[i].stop(0);
		mail.stop();
		factory.close();
	}

	/** HTTP host i on 127.0.0.1:1893(i+1): "#" (alive check) and name=value pairs come back as sent. */
	static void startHost(int i) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18931 + i), 0);
		// A body of "#" is echoed and not counted. Any body containing "=" is echoed too, so the
		// form test can read back its encoded form. Any other body is counted and gets ANSWER:
		// "a=1" comes back as "a=1", while "BAL001…" gets ANSWER.
		server.createContext("/host", exchange -> {
			String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
			if (!"#".equals(body))
				hits[i].incrementAndGet();
			byte[] reply = ("#".equals(body) || body.contains("=") ? body : ANSWER).getBytes(StandardCharsets.UTF_8);
			// The exact content length is sent before the body, and closing the stream ends the
			// exchange.
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		});
		server.start();
		hosts[i] = server;
	}

	static byte[] read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// Reads in 1024-byte chunks until end of stream.
		for (int n; (n = in.read(buf)) != -1;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	static Context context() throws Exception {
		Context ctx = (Context) factory.getEMPFlow("comm").getContext().clone();
		// The flows send these two values; the CICS and mail checks expect them concatenated.
		ctx.setDataValue("tranCode", "BAL001");
		ctx.setDataValue("acctNo", "6222020200001234567");
		return ctx;
	}

	static String run(Context ctx, String op) throws Exception {
		return factory.getEMPFlow("comm").execute(ctx, op);
	}

	@Test
	public void cicsCallThroughTheGateway() throws Exception {
		String[] seen = new String[1];
		// Records the first length bytes of the commarea, writes ANSWER over its start, and
		// returns ANSWER's length as the new length.
		JavaGateway.register("EMPBAL", (commarea, length) -> {
			seen[0] = new String(commarea, 0, length);
			byte[] answer = ANSWER.getBytes();
			System.arraycopy(answer, 0, commarea, 0, answer.length);
			return answer.length;
		});
		Context ctx = context();
		assertEquals("0000", run(ctx, "cics"));
		assertEquals("BAL001" + "6222020200001234567", seen[0]);
		assertEquals("12345", ctx.getDataValue("balance"));

		// With no handler registered the call fails, and the flow returns HOSTDOWN and also stores
		// it in errorCode.
		JavaGateway.unregister("EMPBAL"); // the host is down
		ctx = context();
		assertEquals("HOSTDOWN", run(ctx, "cics"));
		assertEquals("HOSTDOWN", ctx.getDataValue("errorCode"));
	}

	/** Answers one request on EMP.REPLY under its message id, after an answer to another request. */
	static Thread mqHost() {
		Thread host = new Thread(() -> {
			try {
				MQQueueManager qm = new MQQueueManager("QM_EMP");
				MQQueue requests = qm.accessQueue("EMP.REQUEST", 0);
				MQQueue replies = qm.accessQueue("EMP.REPLY", 0);
				MQGetMessageOptions gmo = new MQGetMessageOptions();
				// Waits up to 5000 ms for the flow's request.
				gmo.waitInterval = 5000;
				MQMessage request = new MQMessage();
				requests.get(request, gmo);
				// A reply for another correlation id is put first, so the flow passes only if it
				// selects its answer by correlation id rather than taking the first message.
				MQMessage other = new MQMessage();
				other.correlationId = "another request's id....".getBytes();
				other.write("9999000000000000".getBytes());
				replies.put(other, new MQPutMessageOptions());
				MQMessage answer = new MQMessage();
				answer.correlationId = request.messageId;
				answer.write(ANSWER.getBytes());
				replies.put(answer, new MQPutMessageOptions());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		host.start();
		return host;
	}

	@Test
	public void mqPutAndGetTheAnswerByCorrelationId() throws Exception {
		// The host thread starts before the run so the request is answered; join waits for that
		// thread to finish.
		Thread host = mqHost();
		Context ctx = context();
		assertEquals("0", run(ctx, "mq"));
		host.join();
		// MQ message ids are 24 bytes long.
		assertEquals(24, ((byte[]) ctx.getDataValue("MessageID")).length);
		assertEquals("0000", ctx.getDataValue("rsHostCode"));
		assertEquals("12345", ctx.getDataValue("balance"));

		ctx = context();
		// "badMQ" names a resource whose send queue was never defined.
		ctx.setDataValue("MQResourceId", "badMQ"); // its send queue does not exist
		assertEquals("HOSTDOWN", run(ctx, "mq"));
	}

	@Test
	public void mqConnectionPoolServiceReusesItsQueueManagerConnection() throws Exception {
		MQConnectionPoolService pool = (MQConnectionPoolService) context().getService("mqPool");
		// The request queue is opened directly to read back what each send put there.
		MQQueue requests = new MQQueueManager("QM_EMP").accessQueue("EMP.REQUEST", 0);
		Object first = null;
		for (int i = 0; i < 2; i++) {
			// Each of the two rounds gets, sends and releases a connection. Both rounds must see
			// the same queue manager connection object.
			MQConnectionImp conn = pool.getMQConnection("hostMQ");
			byte[] id = conn.send("ping" + i);
			pool.releaseMQConnection(conn);
			if (i == 0)
				first = conn.getQManagerConnection();
			assertSame(first, conn.getQManagerConnection());
			MQMessage sent = new MQMessage();
			// Selecting by the id that send returned picks exactly that message, whose text must
			// be "ping" plus the round number.
			sent.messageId = id;
			requests.get(sent, new MQGetMessageOptions());
			byte[] text = new byte[sent.getMessageLength()];
			sent.readFully(text);
			assertEquals("ping" + i, new String(text));
		}
	}

	@Test
	public void httpRoundRobinWithAliveCheck() throws Exception {
		HttpResource res = (HttpResource) context().getService("httpRes");
		// The counters are reset because other tests also hit the hosts.
		hits[0].set(0);
		hits[1].set(0);
		Context ctx = context();
		// Two calls go one to each host in turn, so each counter ends at 1.
		assertEquals("0", run(ctx, "http"));
		assertEquals("0", run(ctx, "http"));
		assertEquals("12345", ctx.getDataValue("balance"));
		assertEquals(1, hits[0].get());
		assertEquals(1, hits[1].get());

		hosts[0].stop(0); // host1 down: the call that picks it fails, then host2 takes the calls
		// Host 0 is down: the call that picks it returns "-1", the next two go to host 1, and its
		// count becomes 1 + 2 = 3.
		assertEquals("-1", run(context(), "http"));
		assertEquals("0", run(context(), "http"));
		assertEquals("0", run(context(), "http"));
		assertEquals(3, hits[1].get());

		hosts[1].stop(0);
		assertEquals("-1", run(context(), "http"));
		assertEquals("-1", run(context(), "http")); // none alive

		// Both hosts restart. Calls are sent every 100 ms for at most 10 s until host 0 gets a
		// counted request, which shows it was taken back after an alive check.
		startHost(0);
		startHost(1);
		int before = hits[0].get();
		long end = System.currentTimeMillis() + 10000;
		while (hits[0].get() == before && System.currentTimeMillis() < end) {
			run(context(), "http");
			Thread.sleep(100);
		}
		assertTrue(hits[0].get() > before); // host1 is back after the alive check
		assertEquals(0, res.getCurConnection()); // every grant was given back
	}

	@Test
	public void httpFormIsUrlEncoded() throws Exception {
		Context ctx = context();
		// Contains non-ASCII text with a space and a literal "+"; the host echoes the encoded
		// body.
		ctx.setDataValue("form", "name=张 三&memo=a+b");
		assertEquals("0", run(ctx, "httpForm"));
		// Expects UTF-8 percent-encoding, with the space sent as "+" and the literal "+" as %2B.
		assertEquals("name=%E5%BC%A0+%E4%B8%89&memo=a%2Bb", ctx.getDataValue("formReply"));
	}

	@Test
	public void mailWithAuthThenPlainWithCcBccAndAttachment() throws Exception {
		Context ctx = context();
		ctx.setDataValue("mailUser", "user");
		ctx.setDataValue("mailPassword", "secret");
		ctx.setDataValue("mailFrom", "emp@localhost");
		ctx.setDataValue("mailTo", "a@localhost");
		ctx.setDataValue("subject", "balance");
		assertEquals("0", run(ctx, "mailAuth"));

		File att = File.createTempFile("emp-mail", ".txt");
		Files.write(att.toPath(), "attached".getBytes());
		// Two recipients are separated by ";", with one cc, one bcc and one attachment path added.
		ctx.setDataValue("mailTo", "b@localhost;c@localhost");
		ctx.setDataValue("mailCc", "d@localhost");
		ctx.setDataValue("mailBcc", "e@localhost");
		ctx.setDataValue("content", "hello");
		ctx.setDataValue("files", att.getPath());
		assertEquals("0", run(ctx, "mail")); // a plain send after an authenticated one

		MimeMessage[] got = mail.getReceivedMessages();
		// GreenMail keeps one copy per recipient, so 1 + 4 = 5. got[0] is the authenticated send,
		// whose body is the code and account number. got[1] is multipart with the attachment as
		// body part 1, carries a Cc header and no Bcc header.
		assertEquals(5, got.length); // a; b, c, d and e
		assertEquals("BAL001" + "6222020200001234567", String.valueOf(got[0].getContent()).trim());
		MimeMultipart parts = (MimeMultipart) got[1].getContent();
		assertEquals(att.getName(), parts.getBodyPart(1).getFileName());
		assertNotNull(got[1].getHeader("Cc"));
		assertEquals(null, got[1].getHeader("Bcc"));

		mail.stop(); // the SMTP host is down
		// With SMTP stopped the mail operation returns "10". The server is started again so the
		// class's stop can close it.
		assertEquals("10", run(ctx, "mail"));
		mail.start();
		att.delete();
	}
}
