/*
 * Drives three failing starts against a config folder with no template and a deployed config that
 * cannot be deleted, and checks how the cleanup flags escalate. The first failure leaves the index
 * flag. The second deletes db.data but keeps the journal, and swaps the index flag for the
 * database flag. The third removes the whole kahadb folder and both flags. A final start in conf
 * succeeds and must clear flags that were set beforehand.
 */
package com.dalralin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;
import org.springframework.util.FileSystemUtils;

import com.dalralin.backup.server.exception.StartupException;

public class StoreRecoveryTest {
	
	/**
	 * The timeout turns a start that hangs into a failure after 60 seconds.
	 */
	@Test(timeout = 60000)
	public void failedStartsEscalateRecoveryAndAStartThatSucceedsClearsIt() throws Exception {
		// Set before the service class loads: a folder with no template, whose data sibling is target/data.
		GlobalUtil.configDir = "target/noconf";
		File conf = new File(GlobalUtil.configDir);
		// Cleared first so that flags from an earlier run cannot shift the escalation.
		FileSystemUtils.deleteRecursively(conf);
		conf.mkdirs();
		// A deployed config that cannot be deleted must fail the start, not hang it.
		new File(conf, "activemq.xml/locked").mkdirs();
		File kahadb = new File("target/data/kahadb");
		// Removed so the first failing start finds no store files.
		FileSystemUtils.deleteRecursively(kahadb);
		File index = new File(conf, "kahadbindex.cleanup");
		File database = new File(conf, "kahadb.cleanup");
		MessageEventServiceWrapper service = MessageEventServiceWrapper.getInstance();
		
		assertStartFails(service);
		assertTrue(index.exists());
		
		// Two files show what the index step does: it deletes db.data and keeps the journal
		// db-1.log.
		kahadb.mkdirs();
		File dbData = new File(kahadb, "db.data");
		File journal = new File(kahadb, "db-1.log");
		dbData.createNewFile();
		journal.createNewFile();
		assertStartFails(service);
		assertFalse(dbData.exists());
		assertTrue(journal.exists());
		assertFalse(index.exists());
		assertTrue(database.exists());
		
		assertStartFails(service);
		assertFalse(kahadb.exists());
		assertFalse(index.exists());
		assertFalse(database.exists());
		
		// The real conf folder, where this start is expected to succeed.
		GlobalUtil.configDir = "conf";
		LogCapture.cleanStore();
		index = new File("conf/kahadbindex.cleanup");
		database = new File("conf/kahadb.cleanup");
		// Both flags are set by hand; the successful start must delete them.
		index.createNewFile();
		database.createNewFile();
		service.start();
		assertTrue(service.isStarted());
		assertFalse(index.exists());
		assertFalse(database.exists());
		service.shutdown();
	}
	
	/**
	 * After each failed start, isStarted must remain false.
	 */
	private static void assertStartFails(MessageEventServiceWrapper service) {
		try {
			service.start();
			fail("start() should fail without a template");
		} catch (StartupException expected) {
			assertFalse(service.isStarted());
		}
	}
}
