// Stand-in for Minecraft PE's world files and local player (what the game writes to external storage
// and holds open while it runs), not the game: it makes a small flat world, moves the player and reads
// blocks back, in the world format that EditMap and DbInterface read.
package standin;

import com.cydazo.leveldblib.EmptyChunk;

import org.cloudburstmc.nbt.NBTOutputStream;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtType;
import org.cloudburstmc.nbt.NbtUtils;
import org.iq80.leveldb.CompressionType;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.Options;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import static org.iq80.leveldb.impl.Iq80DBFactory.factory;

public class GameWorld {
	
	private final File db;
	private DB held;
	
	private GameWorld(File db) {
		this.db = db;
	}
	
	/**
	 * Makes root/games/com.mojang/minecraftWorlds/folder with level.dat and a db of the 2 x 2 flat
	 * chunks covering blocks 0..31 in x and z, the player standing at 1, 4, 1 facing south.
	 */
	public static GameWorld create(File root, String folder) throws IOException {
		File dir = new File(root, "games/com.mojang/minecraftWorlds/" + folder);
		GameWorld world = new GameWorld(new File(dir, "db"));
		dir.mkdirs();
		byte[] level = nbt(NbtMap.builder().putString("LevelName", folder).putInt("StorageVersion", 4).build());
		try (FileOutputStream out = new FileOutputStream(new File(dir, "level.dat"))) {
			out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(4).putInt(level.length).array());
			out.write(level);
		}
		DB created = factory.open(world.db, new Options().createIfMissing(true).compressionType(CompressionType.NONE));
		try {
			for (int cx = 0; cx < 2; cx++) {
				for (int cz = 0; cz < 2; cz++) {
					created.put(ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).putInt(cx).putInt(cz).put((byte) 0x30).array(), EmptyChunk.getBytes());
				}
			}
		} finally {
			created.close();
		}
		world.movePlayer(1.5f, 4, 1.5f, 0);
		return world;
	}
	
	public String dbPath() {
		return db.getPath();
	}
	
	/**
	 * Stores the local player at x, y, z (feet) with the yaw in degrees (0 south, 90 west).
	 */
	public void movePlayer(float x, float y, float z, float yaw) throws IOException {
		DB open = open();
		try {
			open.put("~local_player".getBytes(StandardCharsets.UTF_8), nbt(NbtMap.builder()
					.putList("Pos", NbtType.FLOAT, x, y, z).putList("Rotation", NbtType.FLOAT, yaw, 0f).build()));
		} finally {
			done(open);
		}
	}
	
	/**
	 * {id, data} of the block at x, y, z; {-1, -1} in an absent chunk.
	 */
	public int[] block(int x, int y, int z) throws IOException {
		DB open = open();
		try {
			byte[] chunk = open.get(ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).putInt(x >> 4).putInt(z >> 4).put((byte) 0x30).array());
			if (chunk == null) {
				return new int[]{-1, -1};
			}
			int i = ((x & 15) << 11) | ((z & 15) << 7) | y;
			return new int[]{chunk[i] & 0xff, (chunk[32768 + (i >> 1)] >> ((i & 1) * 4)) & 15};
		} finally {
			done(open);
		}
	}
	
	/**
	 * Keeps the db open, with its lock, as the game does while the world is played.
	 */
	public void holdOpen() throws IOException {
		held = open();
	}
	
	public void release() throws IOException {
		held.close();
		held = null;
	}
	
	private DB open() throws IOException {
		return held != null ? held : factory.open(db, new Options().createIfMissing(false).compressionType(CompressionType.NONE));
	}
	
	private void done(DB open) throws IOException {
		if (open != held) {
			open.close();
		}
	}
	
	private static byte[] nbt(NbtMap map) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (NBTOutputStream out = NbtUtils.createWriterLE(bytes)) {
			out.writeTag(map);
		}
		return bytes.toByteArray();
	}
}
