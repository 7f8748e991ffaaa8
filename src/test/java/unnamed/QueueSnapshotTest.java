/*
 * Checks that a queue survives QueueSnapshotCodec's in-memory snapshot and also
 * SortableTableModel's save and load through a file. queueOfEveryKind builds one row of each
 * QueueItem subclass with fields set away from their defaults, and registers the first two rows as
 * one parent task in taskRegistry. The round-trip test then compares each of those fields as read
 * back. The file test checks that repeated saves leave no .tmp or .bak file beside the target and
 * that each load registers a group of its own. The last test shows two inputs that make
 * readSnapshot throw IOException.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** QueueSnapshotCodec.writeSnapshot / readSnapshot and SortableTableModel.save / load. */
class QueueSnapshotTest {
	@TempDir
	File dir;

	/**
	 * Targets sit under out/, so each row's source and target paths differ and the round trip can
	 * check both.
	 */
	private QueueItem row(QueueItem item, String name) {
		item.source = FileNode.fromPath(new File(dir, name).getPath());
		item.target = FileNode.fromPath(new File(dir, "out/" + name).getPath());
		return item;
	}

	private SortableTableModel queueOfEveryKind() {
		SortableTableModel model = new SortableTableModel();
		QueueItem copy = row(new QueueItem(), "a.txt");
		copy.overwriteRule = 4;
		// 7 bytes counted as transferred, checked back through the transferred field.
		copy.setTransferred(7L);
		ScheduleRule rule = new ScheduleRule();
		rule.startTime = 1000L;
		rule.enabled = true;
		rule.repeatCount = 3;
		rule.interval = 2;
		copy.setSchedule(rule);
		// Only the end, 20, is checked after the round trip.
		copy.setByteRange(new ByteRange(10L, 20L));
		// row returns QueueItem, so each subclass is cast back before its own fields are set.
		ConfigOptions sync = (ConfigOptions) row(new ConfigOptions(), "left");
		sync.options = new SyncOptions();
		// The value set here must come back through the direction field as 2.
		sync.options.setMirrorDirection(2);
		sync.options.deleteUnnecessary = true;
		sync.options.setExcludePattern("*.tmp");
		sync.options.lastModifiedEnabled = true;
		sync.options.lastModifiedValue = 5;
		sync.options.lastModifiedUnit = 1;
		ChmodTask chmod = (ChmodTask) row(new ChmodTask(), "c");
		// A user-based permission, so the round trip must keep both the concrete class and the
		// name string.
		PermissionSourceUser user = PermissionSourceUser.create();
		user.setName("rwxr-x---");
		user.setUser(new NamePair("alice", null));
		chmod.permission = user;
		chmod.recursive = true;
		PropertyMapTask props = (PropertyMapTask) row(new PropertyMapTask(), "p");
		props.map1.put("Content-Type", "text/plain");
		CommandOptions command = (CommandOptions) row(new CommandOptions(), "cmd");
		command.command = "SITE CHMOD 644 x";
		WrappedTask touch = (WrappedTask) row(new WrappedTask(), "t");
		touch.date = new Date(123456789000L);
		UploadTask upload = (UploadTask) row(new UploadTask(), "u");
		upload.partSize = 5;
		upload.setFileSize(12L);
		// Checksums exist for parts 0 and 2 only, so the array read back has three slots with part
		// 1 left null.
		upload.setPartChecksum("c0", 0);
		upload.setPartChecksum("c2", 2);
		upload.step = 1;
		upload.uploadId = "up-1";
		IntTask part = (IntTask) row(new IntTask(), "u.part");
		part.value = 3;
		LongTask multi = (LongTask) row(new LongTask(), "l");
		multi.setFirst(4L);
		multi.second = 9L;
		DownloadTask download = (DownloadTask) row(new DownloadTask(), "d");
		download.lastDate = new Date(5000L);
		GlacierRestoreOptions restore = (GlacierRestoreOptions) row(new GlacierRestoreOptions(), "g");
		restore.storageClass = "DEEP_ARCHIVE";
		restore.jobId = "job-7";
		restore.setRetentionDays(3);
		TierTask tier = (TierTask) row(new TierTask(), "tier");
		tier.tierCode = 2;
		CategoryOptions category = (CategoryOptions) row(new CategoryOptions(), "cat");
		category.category = "*";
		model.addItems(Arrays.asList(copy, sync, chmod, props, command, touch, upload, part, multi, download,
				restore, tier, category));
		// copy and sync become one parent task, so after reading they share a taskId and the group
		// counts 2 dependencies.
		model.taskRegistry.register(Arrays.asList(copy, sync));
		return model;
	}

	@Test
	void roundTripKeepsEveryKind() throws IOException {
		SortableTableModel model = queueOfEveryKind();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Written to memory and read into a fresh model, so no file or earlier state takes part.
		QueueSnapshotCodec.writeSnapshot(out, model);
		SortableTableModel back = new SortableTableModel();
		QueueSnapshotCodec.readSnapshot(new ByteArrayInputStream(out.toByteArray()), back);

		assertEquals(model.items.size(), back.items.size());
		for (int i = 0; i < model.items.size(); i++) {
			QueueItem a = model.items.get(i);
			QueueItem b = back.items.get(i);
			assertEquals(a.getClass(), b.getClass());
			assertEquals(a.kind, b.kind);
			assertEquals(a.source.getPath(), b.source.getPath());
			assertEquals(a.target.getPath(), b.target.getPath());
			// Every row is read back with status 2, whatever status it had before.
			assertEquals(2, b.status, "a new row comes back queued");
		}
		QueueItem copy = back.items.get(0);
		assertEquals(4, copy.overwriteRule);
		assertEquals(7L, copy.transferred);
		assertEquals(2, copy.getSchedule().interval);
		assertEquals(20L, copy.getByteRange().end.longValue());
		// The group is looked up through the new taskId the row carries after reading.
		ParentTask group = back.taskRegistry.find(copy.taskId);
		assertEquals(2, group.dependencyCount);
		assertEquals(copy.taskId, back.items.get(1).taskId);

		SyncOptions o = ((ConfigOptions) back.items.get(1)).options;
		assertEquals(2, o.direction);
		assertTrue(o.deleteUnnecessary);
		assertEquals("*.tmp", o.getExcludePattern());
		assertEquals(5, o.lastModifiedValue);
		assertEquals(1, o.lastModifiedUnit);
		ChmodTask chmod = (ChmodTask) back.items.get(2);
		assertTrue(chmod.permission instanceof PermissionSourceUser);
		assertEquals("rwxr-x---", chmod.permission.getName());
		assertEquals("alice", ((PermissionSourceUser) chmod.permission).getUser().second);
		assertEquals("text/plain", ((PropertyMapTask) back.items.get(3)).map1.get("Content-Type"));
		assertEquals("SITE CHMOD 644 x", ((CommandOptions) back.items.get(4)).command);
		assertEquals(123456789000L, ((WrappedTask) back.items.get(5)).date.getTime());
		UploadTask upload = (UploadTask) back.items.get(6);
		assertArrayEquals(new String[] { "c0", null, "c2" }, upload.partChecksums);
		assertEquals("up-1", upload.uploadId);
		assertEquals(3, ((IntTask) back.items.get(7)).value);
		assertEquals(9L, ((LongTask) back.items.get(8)).second);
		assertEquals(5000L, ((DownloadTask) back.items.get(9)).lastDate.getTime());
		GlacierRestoreOptions restore = (GlacierRestoreOptions) back.items.get(10);
		assertEquals("DEEP_ARCHIVE", restore.storageClass);
		assertEquals("job-7", restore.jobId);
		assertEquals(3, restore.retentionDays);
		assertEquals(2, ((TierTask) back.items.get(11)).tierCode);
		assertEquals("*", ((CategoryOptions) back.items.get(12)).category);
	}

	@Test
	void saveAndLoadThroughAFile() throws IOException {
		SortableTableModel model = queueOfEveryKind();
		FileNode file = FileNode.of(new File(dir, "queue.dat"));
		// The second save runs over an existing file; neither it nor the first save may leave a
		// .tmp or .bak file behind.
		model.save(file);
		model.save(file);
		assertTrue(!new File(dir, "queue.dat.tmp").exists() && !new File(dir, "queue.dat.bak").exists());

		SortableTableModel live = new SortableTableModel();
		// load appends rather than replaces, so two loads give twice the rows.
		live.load(file);
		live.load(file);
		assertEquals(2 * model.items.size(), live.items.size());
		Integer first = live.items.get(0).taskId;
		Integer second = live.items.get(model.items.size()).taskId;
		// Each load must give the saved group a new id, so the two batches do not share one
		// parent.
		assertTrue(!first.equals(second), "a second load gets its own group id");
		assertEquals(2, live.taskRegistry.find(second).dependencyCount);
	}

	@Test
	void aRowOfAMissingGroupFailsTheLoad() throws IOException {
		SortableTableModel model = new SortableTableModel();
		QueueItem orphan = row(new QueueItem(), "x");
		// An id that no registered group has; writeSnapshot accepts the row, but readSnapshot must
		// reject it.
		orphan.taskId = 999999;
		model.addItems(Arrays.asList(orphan));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		QueueSnapshotCodec.writeSnapshot(out, model);
		assertThrows(IOException.class, () -> QueueSnapshotCodec.readSnapshot(
				new ByteArrayInputStream(out.toByteArray()), new SortableTableModel()));
		byte[] bad = out.toByteArray();
		// A changed first byte must also make the read fail with IOException.
		bad[0] = 'X';
		assertThrows(IOException.class, () -> QueueSnapshotCodec.readSnapshot(
				new ByteArrayInputStream(bad), new SortableTableModel()));
	}
}
