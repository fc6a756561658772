package com.cydazo.leveldblib;

import org.iq80.leveldb.CompressionType;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.Options;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static org.iq80.leveldb.impl.Iq80DBFactory.factory;

/**
 * Block edits on a Minecraft PE world's LevelDB. A terrain chunk (key: chunk x and z as little-endian
 * ints, then 0x30) holds 16 x 16 columns of 128 blocks in EmptyChunk's layout: the block id at index
 * (x << 11) | (z << 7) | y, its data value in the nibble at 32768 + index / 2 (low nibble for even
 * indexes). Chunks are read once and the edited ones written back when an edit ends. Boxes are given
 * by two opposite corners, both included. Every edit returns true on success.
 */
public class EditMap {
	
	private static final int HEIGHT = 128;
	private static final int DATA_START = 32768;
	
	private static final int MODE_FILL = 0;
	private static final int MODE_REPLACE = 1;
	private static final int MODE_REPLACE_ALL = 2;
	
	private DB db;
	private EditMapAsync.Progress progress;
	private int lastProgress = -1;
	private boolean failed = false;
	
	private HashMap<Long, byte[]> chunks = new HashMap<Long, byte[]>();
	private HashSet<Long> changed = new HashSet<Long>();
	
	public EditMap(String dbDir, EditMapAsync.Progress progress){
		
		this.progress = progress;
		
		try {
			db = factory.open(new File(dbDir), new Options().createIfMissing(false).compressionType(CompressionType.NONE));
		} catch (Exception e) {
			// no database there, or the running game holds its lock
			db = null;
		}
	}
	
	public boolean getStatus(){
		return db != null;
	}
	
	public void close(){
		if (db != null){
			try {
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			db = null;
		}
	}
	
	/**
	 * Writes the box to a zip holding one entry, creation.dat: the sizes x, y, z as ints, then for
	 * every x, y, z the block id and data as bytes.
	 */
	public boolean copyToFile(int x0, int y0, int z0, int x1, int y1, int z1, File file){
		int[] b = box(x0, y0, z0, x1, y1, z1);
		try {
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
			zip.putNextEntry(new ZipEntry("creation.dat"));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(zip));
			try {
				out.writeInt(b[3] - b[0] + 1);
				out.writeInt(b[4] - b[1] + 1);
				out.writeInt(b[5] - b[2] + 1);
				for (int x = b[0]; x <= b[3]; x++){
					step(x, x - b[0], b[3] - b[0] + 1);
					for (int y = b[1]; y <= b[4]; y++){
						for (int z = b[2]; z <= b[5]; z++){
							out.write(getBlock(x, y, z));
						}
					}
				}
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Places a creation file with its lowest corner at x0, y0, z0, turned clockwise (seen from above)
	 * by rot + dirFacing quarter turns. Absent chunks are made from EmptyChunk.
	 */
	public boolean pasteFromFile(int x0, int y0, int z0, int rot, int dirFacing, File file){
		try {
			ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
			try {
				ZipEntry entry;
				do {
					entry = zip.getNextEntry();
				} while (entry != null && !entry.getName().equals("creation.dat"));
				if (entry == null){
					return false;
				}
				DataInputStream in = new DataInputStream(zip);
				int sizeX = in.readInt(), sizeY = in.readInt(), sizeZ = in.readInt();
				for (int x = 0; x < sizeX; x++){
					step(x, x, sizeX);
					for (int y = 0; y < sizeY; y++){
						for (int z = 0; z < sizeZ; z++){
							setTurned(x0, y0, z0, sizeX, sizeZ, rot + dirFacing, x, y, z, in.readByte(), in.readByte());
						}
					}
				}
			} finally {
				zip.close();
			}
			return save();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Rewrites every terrain chunk as EmptyChunk.getBytes(layers): layers[y] is the block id at y.
	 */
	public boolean setFlatLayers(int[] layers){
		try {
			List<byte[]> keys = new ArrayList<byte[]>();
			DBIterator iterator = db.iterator();
			try {
				for (iterator.seekToFirst(); iterator.hasNext(); ){
					byte[] key = iterator.next().getKey();
					if (key.length == 9 && key[8] == 0x30){
						keys.add(key);
					}
				}
			} finally {
				iterator.close();
			}
			byte[] flat = EmptyChunk.getBytes(layers);
			for (int i = 0; i < keys.size(); i++){
				progress(i, keys.size());
				db.put(keys.get(i), flat);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean fillSelection(int x0, int y0, int z0, int x1, int y1, int z1, int id, int data){
		return edit(MODE_FILL, x0, y0, z0, x1, y1, z1, id, data, 0, 0);
	}
	
	/**
	 * Puts block A (id, data) where block B is.
	 */
	public boolean replace(int x0, int y0, int z0, int x1, int y1, int z1, int aId, int aData, int bId, int bData){
		return edit(MODE_REPLACE, x0, y0, z0, x1, y1, z1, aId, aData, bId, bData);
	}
	
	/**
	 * Puts block A (id, data) where any block but air is.
	 */
	public boolean replaceAll(int x0, int y0, int z0, int x1, int y1, int z1, int aId, int aData){
		return edit(MODE_REPLACE_ALL, x0, y0, z0, x1, y1, z1, aId, aData, 0, 0);
	}
	
	public boolean delete(int x0, int y0, int z0, int x1, int y1, int z1){
		return edit(MODE_FILL, x0, y0, z0, x1, y1, z1, 0, 0, 0, 0);
	}
	
	/**
	 * Turns the box clockwise (seen from above) by angle degrees, in quarter turns, about its lowest
	 * corner; the box's old place becomes air first.
	 */
	public boolean rotateSelection(int x0, int y0, int z0, int x1, int y1, int z1, int angle){
		int[] b = box(x0, y0, z0, x1, y1, z1);
		int sizeX = b[3] - b[0] + 1, sizeY = b[4] - b[1] + 1, sizeZ = b[5] - b[2] + 1;
		byte[] blocks = new byte[sizeX * sizeY * sizeZ * 2];
		int i = 0;
		for (int x = b[0]; x <= b[3]; x++){
			step(x, 0, 1);
			for (int y = b[1]; y <= b[4]; y++){
				for (int z = b[2]; z <= b[5]; z++, i += 2){
					byte[] block = getBlock(x, y, z);
					blocks[i] = block[0];
					blocks[i + 1] = block[1];
					setBlock(x, y, z, 0, 0);
				}
			}
		}
		i = 0;
		for (int x = 0; x < sizeX; x++){
			step(x, x, sizeX);
			for (int y = 0; y < sizeY; y++){
				for (int z = 0; z < sizeZ; z++, i += 2){
					setTurned(b[0], b[1], b[2], sizeX, sizeZ, angle / 90, x, y, z, blocks[i], blocks[i + 1]);
				}
			}
		}
		return save();
	}
	
	/**
	 * Repeats the box on top of itself as many times as whole copies fit under the world's top.
	 */
	public boolean replicateUp(int x0, int y0, int z0, int x1, int y1, int z1){
		int[] b = box(x0, y0, z0, x1, y1, z1);
		int sizeY = b[4] - b[1] + 1;
		int copies = (HEIGHT - 1 - b[4]) / sizeY;
		for (int x = b[0]; x <= b[3]; x++){
			step(x, x - b[0], b[3] - b[0] + 1);
			for (int y = b[1]; y <= b[4]; y++){
				for (int z = b[2]; z <= b[5]; z++){
					byte[] block = getBlock(x, y, z);
					for (int k = 1; k <= copies; k++){
						setBlock(x, y + k * sizeY, z, block[0], block[1]);
					}
				}
			}
		}
		return save();
	}
	
	/**
	 * Places clipboard[x][y][z] = {id, data} with its lowest corner at the box's lowest corner.
	 */
	public boolean paste(int x0, int y0, int z0, int x1, int y1, int z1, byte[][][][] clipboard){
		int[] b = box(x0, y0, z0, x1, y1, z1);
		for (int x = 0; x < clipboard.length; x++){
			step(x, x, clipboard.length);
			for (int y = 0; y < clipboard[x].length; y++){
				for (int z = 0; z < clipboard[x][y].length; z++){
					setBlock(b[0] + x, b[1] + y, b[2] + z, clipboard[x][y][z][0], clipboard[x][y][z][1]);
				}
			}
		}
		return save();
	}
	
	/**
	 * Sets block A in the box: everywhere (MODE_FILL), where block B is (MODE_REPLACE) or where the
	 * block is not air (MODE_REPLACE_ALL).
	 */
	private boolean edit(int mode, int x0, int y0, int z0, int x1, int y1, int z1, int aId, int aData, int bId, int bData){
		int[] b = box(x0, y0, z0, x1, y1, z1);
		for (int x = b[0]; x <= b[3]; x++){
			step(x, x - b[0], b[3] - b[0] + 1);
			for (int y = b[1]; y <= b[4]; y++){
				for (int z = b[2]; z <= b[5]; z++){
					byte[] block = getBlock(x, y, z);
					if (mode == MODE_FILL || (mode == MODE_REPLACE_ALL ? block[0] != 0 : (block[0] & 0xff) == bId && block[1] == bData)){
						setBlock(x, y, z, aId, aData);
					}
				}
			}
		}
		return save();
	}
	
	private void setTurned(int x0, int y0, int z0, int sizeX, int sizeZ, int turns, int x, int y, int z, int id, int data){
		int tx = x, tz = z;
		switch (turns & 3){
			case 1:
				tx = sizeZ - 1 - z;
				tz = x;
			break;
			case 2:
				tx = sizeX - 1 - x;
				tz = sizeZ - 1 - z;
			break;
			case 3:
				tx = z;
				tz = sizeX - 1 - x;
			break;
		}
		setBlock(x0 + tx, y0 + y, z0 + tz, id, data);
	}
	
	/**
	 * {min x, min y, min z, max x, max y, max z}
	 */
	private static int[] box(int x0, int y0, int z0, int x1, int y1, int z1){
		return new int[]{Math.min(x0, x1), Math.min(y0, y1), Math.min(z0, z1), Math.max(x0, x1), Math.max(y0, y1), Math.max(z0, z1)};
	}
	
	/**
	 * {id, data}; air outside the height or in an absent chunk.
	 */
	private byte[] getBlock(int x, int y, int z){
		byte[] chunk = y < 0 || y >= HEIGHT ? null : chunk(x, z, false);
		if (chunk == null){
			return new byte[]{0, 0};
		}
		int i = index(x, y, z);
		return new byte[]{chunk[i], (byte) ((chunk[DATA_START + (i >> 1)] >> ((i & 1) * 4)) & 15)};
	}
	
	private void setBlock(int x, int y, int z, int id, int data){
		if (y < 0 || y >= HEIGHT){
			return;
		}
		byte[] chunk = chunk(x, z, true);
		int i = index(x, y, z);
		int shift = (i & 1) * 4;
		chunk[i] = (byte) id;
		chunk[DATA_START + (i >> 1)] = (byte) ((chunk[DATA_START + (i >> 1)] & ~(15 << shift)) | ((data & 15) << shift));
	}
	
	private static int index(int x, int y, int z){
		return ((x & 15) << 11) | ((z & 15) << 7) | y;
	}
	
	/**
	 * The chunk holding block column x, z, or null when absent; for writing, an absent chunk is made
	 * from EmptyChunk and the chunk is marked for save().
	 */
	private byte[] chunk(int x, int z, boolean write){
		long key = ((long) (x >> 4) << 32) | ((z >> 4) & 0xffffffffL);
		byte[] chunk = chunks.get(key);
		if (chunk == null && !chunks.containsKey(key)){
			chunk = db.get(chunkKey(key));
			chunks.put(key, chunk);
		}
		if (write){
			if (chunk == null){
				chunk = EmptyChunk.getBytes();
				chunks.put(key, chunk);
			}
			changed.add(key);
		}
		return chunk;
	}
	
	private static byte[] chunkKey(long key){
		int cx = (int) (key >> 32), cz = (int) key;
		return new byte[]{(byte) cx, (byte) (cx >> 8), (byte) (cx >> 16), (byte) (cx >> 24),
				(byte) cz, (byte) (cz >> 8), (byte) (cz >> 16), (byte) (cz >> 24), 0x30};
	}
	
	/**
	 * Writes the edited chunks; false when this or an earlier write failed.
	 */
	private boolean save(){
		try {
			for (Long key : changed){
				db.put(chunkKey(key), chunks.get(key));
			}
			changed.clear();
		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
		}
		return !failed;
	}
	
	/**
	 * Publishes progress and, at each new chunk row along x, saves and forgets the cached chunks, so
	 * a large box never holds all its chunks in memory.
	 */
	private void step(int x, int done, int total){
		progress(done, total);
		if ((x & 15) == 0){
			save();
			chunks.clear();
		}
	}
	
	/**
	 * Publishes done / total in parts of 1000, only when the value changes.
	 */
	private void progress(int done, int total){
		int value = (int) (1000L * done / total);
		if (value != lastProgress){
			lastProgress = value;
			progress.publish(value);
		}
	}
}
