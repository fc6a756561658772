package com.cydazo.leveldblib;

import android.app.ProgressDialog;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import standin.GameWorld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each EditMapAsync job on a small flat world made by the game stand-in (2 x 2 chunks, columns of
 * bedrock, dirt, dirt, grass at y 0..3), read back block by block.
 */
@RunWith(RobolectricTestRunner.class)
public class EditMapAsyncTest {
	
	/**
	 * Gives each test a new root folder, so setUp builds a fresh world every time and edits from
	 * one test never reach another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	private GameWorld world;
	/**
	 * Path of the world's database; it is passed to every job and to the "_tmp" and "_undo" paths
	 * built from it.
	 */
	private String db;
	/**
	 * Null while a job runs; the listener made in task() sets it, and waitResult polls it, so it
	 * is the only link between a job and the test.
	 */
	private Integer result;
	
	@Before
	public void setUp() throws Exception {
		world = GameWorld.create(folder.getRoot(), "world");
		db = world.dbPath();
	}
	
	@Test
	public void copyToFileWritesTheBoxThatPasteFromFilePlaces() throws Exception {
		File zip = new File(folder.getRoot(), "creation.zip");
		// The corners are given high first (1, 4, 2 then 0, 0, 0), yet the header reads 2, 5, 3: x
		// 0..1, y 0..4 and z 0..2. So the job orders the corners itself.
		task().copyToFile(db, 1, 4, 2, 0, 0, 0, zip);
		assertEquals(EditMapAsync.SUCCESS_COPY_TO_FILE, waitResult());
		assertFalse(new File(db + "_tmp").exists());
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			assertEquals("creation.dat", in.getNextEntry().getName());
			DataInputStream data = new DataInputStream(in);
			// The header holds the box's size along x, y and z; the block bytes follow it.
			assertArrayEquals(new int[]{2, 5, 3}, new int[]{data.readInt(), data.readInt(), data.readInt()});
			// One x slice holds 5 heights times 3 depths, with two bytes (id, data) per block,
			// ordered by y and then by z; here that is 30 bytes.
			byte[] x0 = new byte[5 * 3 * 2];
			data.readFully(x0);
			// y 0 bedrock, y 3 grass, y 4 air, each for z 0..2
			assertArrayEquals(new byte[]{7, 0, 7, 0, 7, 0}, java.util.Arrays.copyOfRange(x0, 0, 6));
			// Offset 18 is (y 3 * 3 depths + z 0) * 2 bytes, so bytes 18..23 are the grass at y 3
			// and bytes 24..29 are the air at y 4.
			assertArrayEquals(new byte[]{2, 0, 2, 0, 2, 0, 0, 0, 0, 0, 0, 0}, java.util.Arrays.copyOfRange(x0, 18, 30));
		}
		
		// With no turn and no undo path, box block (x, y, z) lands on (20 + x, 10 + y, 20 + z).
		// For example box block 1, 3, 2 (grass) lands on 21, 13, 22, and x 22 lies past the 2-wide
		// box.
		task().pasteFromFile(db, 20, 10, 20, 0, 0, zip, "");
		assertEquals(EditMapAsync.SUCCESS_PASTE_FROM_FILE, waitResult());
		assertBlock(7, 0, 20, 10, 20);
		assertBlock(2, 0, 21, 13, 22);
		assertBlock(0, 0, 21, 14, 22);
		assertBlock(0, 0, 22, 10, 20);
	}
	
	@Test
	public void copyToFileLeavesNoCopyOfAWorldWhoseOpeningCompactsIt() throws Exception {
		// each edit's chunks land in one more level-0 table; after two, opening the world starts a compaction
		for (int i = 0; i < 2; i++) {
			task().fill(db, 15, 10, 15, 16, 10, 16, 1, i);
			assertEquals(EditMapAsync.SUCCESS_FILL, waitResult());
		}
		// Each one-block copy opens the world that the fills left behind, and each must leave no
		// "_tmp" copy behind.
		for (int i = 0; i < 12; i++) {
			task().copyToFile(db, 0, 0, 0, 0, 0, 0, folder.newFile());
			assertEquals(EditMapAsync.SUCCESS_COPY_TO_FILE, waitResult());
			assertFalse(new File(db + "_tmp").exists());
		}
	}
	
	@Test
	public void pasteFromFileTurnsByDirectionAndFacingAndUndoRestoresOnce() throws Exception {
		File zip = folder.newFile("turn.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("creation.dat"));
			DataOutputStream data = new DataOutputStream(out);
			// Header 2, 1, 1: a row of two blocks along x, namely 1:0 and then 4:2.
			data.writeInt(2);
			data.writeInt(1);
			data.writeInt(1);
			data.write(new byte[]{1, 0, 4, 2});
			data.flush();
		}
		// Path where the paste keeps the part of the world it changes, so that undoPaste can put
		// it back.
		String undo = db + "_undo";
		
		// rot 1 + facing 2: three quarter turns clockwise, so +x runs to -z; chunk -1,-1 is made
		task().pasteFromFile(db, -1, 20, -2, 1, 2, zip, undo);
		assertEquals(EditMapAsync.SUCCESS_PASTE_FROM_FILE, waitResult());
		// Box x 0 lands on -1, -1 and box x 1 on -1, -2 (z goes down as x goes up), and nothing
		// lands at x -2.
		assertBlock(1, 0, -1, 20, -1);
		assertBlock(4, 2, -1, 20, -2);
		assertBlock(0, 0, -2, 20, -1);
		// The chunk the paste made has the world's flat layers, with bedrock at y 0.
		assertBlock(7, 0, -1, 0, -1);
		
		task().undoPaste(db, undo);
		assertEquals(EditMapAsync.SUCCESS_UNDO, waitResult());
		// An {-1, -1} read means the chunk is absent again, so the undo also removed the chunk the
		// paste had made.
		assertBlock(-1, -1, -1, 20, -1);
		
		// the undo copy is used up
		task().undoPaste(db, undo);
		assertEquals(EditMapAsync.ERROR_GENERAL, waitResult());
	}
	
	@Test
	public void setFlatLayersRewritesEveryTerrainChunk() throws Exception {
		// One id per layer, counted up from y 0: bedrock at 0, id 1 at y 1..4 and id 2 at y 5,
		// with air above.
		task().setFlatLayers(db, new int[]{7, 1, 1, 1, 1, 2}, "");
		assertEquals(EditMapAsync.SUCCESS_SET_FLAT_LAYERS, waitResult());
		assertBlock(2, 0, 5, 5, 5);
		assertBlock(1, 0, 30, 4, 17);
		assertBlock(0, 0, 30, 6, 17);
		// x -1 lies outside the world's chunks; no chunk is made there, so only existing terrain
		// chunks are rewritten.
		assertBlock(-1, -1, -1, 5, 0);
	}
	
	@Test
	public void fillReplaceReplaceAllAndDeleteSetTheirBlocks() throws Exception {
		// across chunk borders and into the absent chunk -1,1, which is made
		task().fill(db, -1, 10, 30, 32, 11, 31, 5, 2);
		assertEquals(EditMapAsync.SUCCESS_FILL, waitResult());
		assertBlock(5, 2, -1, 10, 30);
		assertBlock(5, 2, 15, 11, 31);
		assertBlock(5, 2, 32, 11, 31);
		// z 29 lies just outside the filled box z 30..31.
		assertBlock(0, 0, 0, 10, 29);
		assertBlock(7, 0, -1, 0, 31);
		
		task().replaceAll(db, 0, 11, 30, 1, 12, 30, 5, 3);
		assertEquals(EditMapAsync.SUCCESS_REPLACE_ALL, waitResult());
		assertBlock(5, 3, 1, 11, 30);
		// Within the box, the 5:2 at y 11 becomes 5:3, while the air at y 12 stays air.
		assertBlock(0, 0, 1, 12, 30);
		assertBlock(5, 2, 2, 11, 30);
		
		// only the same id and data are replaced
		task().replace(db, 0, 10, 30, 1, 12, 30, 17, 1, 5, 2);
		assertEquals(EditMapAsync.SUCCESS_REPLACE, waitResult());
		assertBlock(17, 1, 1, 10, 30);
		assertBlock(5, 3, 1, 11, 30);
		assertBlock(0, 0, 1, 12, 30);
		
		// The column at 0, 0 is cleared from y 0 to y 3, bedrock included, while its neighbour at
		// x 1 keeps its bedrock.
		task().delete(db, 0, 0, 0, 0, 3, 0);
		assertEquals(EditMapAsync.SUCCESS_DELETE, waitResult());
		assertBlock(0, 0, 0, 0, 0);
		assertBlock(7, 0, 1, 0, 0);
	}
	
	@Test
	public void pasteRotateAndReplicateUpMoveTheClipboard() throws Exception {
		// The clipboard is indexed [x][y][z] and then {id, data}: three blocks along x, namely
		// 1:0, 4:0 and 5:3.
		task().paste(db, 0, 10, 0, 2, 10, 0, new byte[][][][]{{{{1, 0}}}, {{{4, 0}}}, {{{5, 3}}}});
		assertEquals(EditMapAsync.SUCCESS_PASTE, waitResult());
		assertBlock(5, 3, 2, 10, 0);
		
		// a quarter turn clockwise of the 3 x 1 x 2 box: +x runs to +z, +z to -x
		task().rotate(db, 0, 10, 0, 2, 10, 1, 90);
		assertEquals(EditMapAsync.SUCCESS_ROTATE, waitResult());
		// Row z 0 (x 0, 1, 2) becomes column x 1 (z 0, 1, 2), so 0, 10, 2 and 2, 10, 0 are left
		// empty.
		assertBlock(1, 0, 1, 10, 0);
		assertBlock(4, 0, 1, 10, 1);
		assertBlock(5, 3, 1, 10, 2);
		assertBlock(0, 0, 0, 10, 2);
		assertBlock(0, 0, 2, 10, 0);
		
		// 3 high: copies from y 13 up to 124; one at 127 would not fit
		task().replicateUp(db, 1, 10, 0, 1, 12, 2);
		assertEquals(EditMapAsync.SUCCESS_REPLICATE_UP, waitResult());
		assertBlock(5, 3, 1, 13, 2);
		// The block at y 10 repeats every 3 heights: 13, 16, and so on up to 10 + 3 * 38 = 124.
		// The next copy would start at 127 and need y 127..129.
		assertBlock(5, 3, 1, 124, 2);
		assertBlock(0, 0, 1, 127, 2);
	}
	
	@Test
	public void anEditReportsToASuppliedProgressDialog() throws Exception {
		ProgressDialog dialog = new ProgressDialog(RuntimeEnvironment.getApplication());
		result = null;
		// The third constructor argument hands the job a dialog to report its progress to.
		new EditMapAsync(RuntimeEnvironment.getApplication(), r -> result = r, dialog).delete(db, 0, 3, 0, 0, 3, 0);
		assertEquals(EditMapAsync.SUCCESS_DELETE, waitResult());
		// The dialog is no longer showing once the job has reported its result.
		assertFalse(dialog.isShowing());
		assertBlock(0, 0, 0, 3, 0);
	}
	
	@Test
	public void aFailedEditLeavesNoCopyOfTheWorld() throws Exception {
		// a creation file that is gone
		task().pasteFromFile(db, 0, 10, 0, 0, 0, new File(folder.getRoot(), "gone.zip"), "");
		assertEquals(EditMapAsync.ERROR_GENERAL, waitResult());
		assertFalse(new File(db + "_tmp").exists());
		
		// an undo folder in a folder not made yet, so the world cannot be moved there
		File zip = new File(folder.getRoot(), "creation.zip");
		task().copyToFile(db, 0, 3, 0, 0, 3, 0, zip);
		assertEquals(EditMapAsync.SUCCESS_COPY_TO_FILE, waitResult());
		// The world cannot be moved into a folder whose parent does not exist, so the paste fails
		// with its own error code.
		task().pasteFromFile(db, 0, 10, 0, 0, 0, zip, new File(folder.getRoot(), "missing/undo").getPath());
		assertEquals(EditMapAsync.ERROR_GENERAL_2, waitResult());
		assertFalse(new File(db + "_tmp").exists());
		// The failed paste placed nothing.
		assertBlock(0, 0, 0, 10, 0);
	}
	
	@Test
	public void aWorldTheGameHoldsOpenIsNotEdited() throws Exception {
		// While the game holds the world, both an edit and an undo are refused before any change
		// is made.
		world.holdOpen();
		try {
			task().fill(db, 0, 10, 0, 0, 10, 0, 1, 0);
			assertEquals(EditMapAsync.ERROR_IN_WORLD, waitResult());
			task().undoPaste(db, db + "_undo");
			assertEquals(EditMapAsync.ERROR_IN_WORLD, waitResult());
		} finally {
			// Releasing the world in finally lets the read below, and the cleanup of the folder,
			// reach the world even if an assertion fails.
			world.release();
		}
		assertBlock(0, 0, 0, 10, 0);
	}
	
	private EditMapAsync task() {
		result = null;
		// Clearing result before the new job starts keeps a stale code from an earlier job from
		// ending waitResult early.
		return new EditMapAsync(RuntimeEnvironment.getApplication(), r -> result = r);
	}
	
	private int waitResult() throws InterruptedException {
		// Every 10 ms, for up to 30 seconds, the main looper is idled so that whatever the job
		// posts to the main thread can run.
		for (long end = System.currentTimeMillis() + 30000; result == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull("the task did not finish", result);
		return result;
	}
	
	private void assertBlock(int id, int data, int x, int y, int z) throws Exception {
		assertArrayEquals("block at " + x + ", " + y + ", " + z, new int[]{id, data}, world.block(x, y, z));
	}
}
