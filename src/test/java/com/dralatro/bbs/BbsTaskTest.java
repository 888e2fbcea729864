/*
 * Exercises the download and upload tasks against a local BbsServer that is started fresh before
 * each test and stopped after it. Each test builds a task through TaskManager, starts it, and
 * polls with waitFor until a condition holds. The first test pauses a slowed download, reads the
 * saved pieces back from its config file, and resumes through a TaskModel built on that config.
 * The other tests check that an upload arrives whole, that a cut-off piece is fetched again, that
 * the manager hands back the same task until it is deleted, and that stopping an upload whose
 * source file is gone lets its uploader threads end.
 */
package com.dralatro.bbs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dralatro.bbs.http.AsyncHttpClient;
import com.dralatro.bbs.loader.Config;
import com.dralatro.bbs.loader.ConfigFactory;
import com.dralatro.bbs.loader.Piece;
import com.dralatro.bbs.loader.TaskLoader;
import com.dralatro.bbs.loader.TaskManager;
import com.dralatro.bbs.loader.TaskModel;
import com.dralatro.stubs.BbsServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BbsTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private BbsServer server;

	@Before
	public void setUp() throws Exception {
		// Served files live in the temporary folder's "server" directory, which the tests write
		// into and where they read uploads back from.
		server = new BbsServer(0, tmp.newFolder("server"));
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		// Seeding Random with the length makes the bytes repeatable for a given size, so a failing
		// run can be reproduced.
		new Random(n).nextBytes(b);
		return b;
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls every 10 ms up to 3000 times, about 30 s in all; the final assert fails the test
		// if the condition never came true.
		for (int i = 0; i < 3000 && !done.call(); i++) {
			Thread.sleep(10);
		}
		assertTrue(done.call());
	}

	@Test
	public void downloadCompletesInPiecesAndResumesFromCfg() throws Exception {
		final byte[] data = randomBytes(1024 * 1024);
		Files.write(new File(tmp.getRoot(), "server/book.bin").toPath(), data);
		// Slowing the server leaves time to pause after 64 KiB has arrived but before all of the 1
		// MiB has, which the checks on the saved byte count below rely on.
		server.blockDelay = 40;

		final TaskLoader task = TaskManager.getInstance(new AsyncHttpClient())
				.createDownloadTask("book.bin", server.getUrl() + "/book.bin");
		task.toStart();
		waitFor(() -> task.getReadBytes() > 64 * 1024);
		// Pausing and then stopping leaves the config file beside the local path holding each
		// piece's position.
		task.toPause();
		task.toStop();

		String cfgPath = Config.makeConfigPath(task.getLocalPath());
		Config cfg = ConfigFactory.loadConfig(cfgPath);
		List<Piece> pieces = cfg.loadPieces();
		long saved = 0;
		for (Piece p : pieces) {
			// A piece's progress is its position minus its start, so the sum is the number of
			// bytes already on disk; for example, two pieces at 10 and 20 bytes past their starts
			// add up to 30.
			saved += p.getPos() - p.getStart();
		}
		// At least four pieces shows that the download was split rather than fetched as one
		// stream.
		assertTrue(pieces.size() >= 4);
		assertTrue(saved > 0 && saved < data.length);

		server.blockDelay = 0;
		// The TaskModel is built from the loaded config, so it continues from the saved positions
		// at full speed.
		final TaskModel row = new TaskModel(cfg);
		row.toStart();
		waitFor(() -> "Ok".equals(row.getState()));
		// counted from the saved positions on, so nothing was fetched twice
		assertEquals(data.length + " bytes", row.getColumnValue(TaskModel.COLUMN_LOADED));
		assertArrayEquals(data, Files.readAllBytes(task.getLocalFile().toPath()));
		// On completion both the config file and the working file named with a trailing underscore
		// must be removed.
		assertFalse(new File(cfgPath).exists());
		assertFalse(new File(task.getLocalPath() + "_").exists());
	}

	@Test
	public void uploadArrivesWholeAtServer() throws Exception {
		byte[] data = randomBytes(300000);
		File src = tmp.newFile("notes.bin");
		Files.write(src.toPath(), data);

		final TaskLoader task = TaskManager.getInstance(new AsyncHttpClient())
				.createUploadTask(src.getPath(), server.getUrl() + "/upload");
		task.toStart();
		// An upload has no progress to wait on here, so the test waits for the task to stop and
		// then checks that it finished.
		waitFor(() -> task.isStopped());

		assertTrue(task.isFinished());
		// The server stores an upload under server/upload using the task's name.
		assertArrayEquals(data, Files.readAllBytes(new File(tmp.getRoot(), "server/upload/" + task.getName()).toPath()));
		assertFalse(new File(Config.makeConfigPath(src.getPath())).exists());
	}

	@Test
	public void downloadWithoutSuffixFetchesACutPieceAgain() throws Exception {
		final byte[] data = randomBytes(300 * 1024);
		// The served file has no suffix, unlike the first test's book.bin.
		Files.write(new File(tmp.getRoot(), "server/book").toPath(), data);
		// one cut may go to the length request, which reads no body
		server.cuts.set(2);

		final TaskLoader task = TaskManager.getInstance(new AsyncHttpClient())
				.createDownloadTask("book", server.getUrl() + "/book");
		task.toStart();
		waitFor(() -> task.isStopped());
		assertArrayEquals(data, Files.readAllBytes(task.getLocalFile().toPath()));
	}

	@Test
	public void sameTaskUntilDeleted() throws Exception {
		TaskManager manager = TaskManager.getInstance(new AsyncHttpClient());
		TaskLoader task = manager.createDownloadTask("twice.bin", server.getUrl() + "/twice.bin");
		// The same name and URL return the very same task object until deleteTask removes it.
		assertSame(task, manager.createDownloadTask("twice.bin", server.getUrl() + "/twice.bin"));
		manager.deleteTask(task);
		assertNotSame(task, manager.createDownloadTask("twice.bin", server.getUrl() + "/twice.bin"));
	}

	@Test
	public void stoppedUploadEndsWhileItsFileIsGone() throws Exception {
		File src = tmp.newFile("gone.bin");
		Files.write(src.toPath(), randomBytes(1000));
		// Builds an upload config by hand and saves a single piece for the 1000-byte file, without
		// going through the manager's create method.
		Config cfg = ConfigFactory.createConfig("gone", "upload", "", server.getUrl() + "/upload", src.getPath(), 1000, 1, "1");
		cfg.savePieces(new Vector<Piece>(Arrays.asList(new Piece(0, 0, 1000))));
		TaskManager.getInstance(new AsyncHttpClient());
		TaskLoader task = new TaskLoader(cfg);
		// The source is deleted before starting, so the upload begins with its file missing.
		src.delete();
		task.toStart();
		Thread.sleep(100);
		task.toStop();
		// Passes once no live thread's name starts with "Uploader", meaning toStop let those
		// threads end.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Uploader")));
	}
}
