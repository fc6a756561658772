/*
 * Builds a fixed-size byte image in which every block region repeats one 128-byte column of block
 * IDs and one matching 64-byte data column across 256 slots. A biome block and a constant table
 * follow those regions. getBytes(int[]) derives the column from the caller's values, and
 * getBytes() copies the static defaults prepared in the static initializer. Bytes between the
 * regions are never written and stay zero, as a new Java array starts out. Both methods produce an
 * array of the same length and layout.
 */
package com.cydazo.leveldblib;

public class EmptyChunk {
	//start in bytes
	private static final int blockIdsCount = 16 * 16;
	/**
	 * 256 columns of 128 bytes each give 32768 bytes, so this region ends at 32768. Bytes 32768 to
	 * 49151, before blockDataStart, are left zero.
	 */
	private static final int blockIdsLength = 128;
	private static final int blockIdsStart = 0;
	
	private static final int blockDataCount = 16 * 16;
	private static final int blockDataLength = 64;
	/**
	 * 256 columns of 64 bytes each give 16384 bytes, ending at 65536, so bytes 65536 to 81919 stay
	 * zero.
	 */
	private static final int blockDataStart = 49152;
	
	private static final int biomeCount = 16;
	private static final int biomeLength = 16;
	/**
	 * 16 entries of 16 bytes each give 256 bytes, ending at 82176, which is exactly tableStart.
	 */
	private static final int biomeStart = 81920;
	
	private static final int tableCount = 1;
	/**
	 * Since biomeStart plus 256 equals tableStart, each array's total length is tableStart plus
	 * tableDefaults.length.
	 */
	private static final int tableStart = 82176;
	
	private static final byte[] blockIdDefaults = new byte[blockIdsLength];
	/**
	 * Held as ints so 255 can be written directly; the value is cast to byte when copied.
	 */
	private static final int[] blockDataDefaults = new int[blockDataLength];
	private static final byte[] biomeDefaults = {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
	/**
	 * Each entry is cast to byte when copied, so values above 127 keep only their low 8 bits.
	 */
	private static final int[] tableDefaults = {1, 120, 164, 64, 1, 124, 168, 68, 1, 127, 171, 71, 1, 124, 168, 68, 1, 124, 168, 68, 1, 127, 171, 71, 1, 129, 173, 73, 1, 126, 170, 70, 1, 131, 175, 75, 1, 135, 179, 79, 1, 134, 178, 78, 1, 129, 173, 73, 1, 132, 176, 76, 1, 123, 167, 67, 1, 122, 166, 66, 1, 120, 164, 64, 1, 122, 166, 66, 1, 126, 170, 70, 1, 123, 167, 67, 1, 123, 167, 67, 1, 124, 168, 68, 1, 123, 167, 67, 1, 124, 168, 68, 1, 128, 172, 72, 1, 133, 177, 77, 1, 133, 177, 77, 1, 128, 172, 72, 1, 131, 175, 75, 1, 131, 175, 75, 1, 128, 172, 72, 1, 128, 172, 72, 1, 120, 164, 64, 1, 125, 169, 69, 1, 119, 163, 63, 1, 122, 166, 66, 1, 124, 168, 68, 1, 126, 170, 70, 1, 129, 173, 73, 1, 126, 170, 70, 1, 129, 173, 73, 1, 130, 174, 74, 1, 133, 177, 77, 1, 129, 173, 73, 1, 126, 170, 70, 1, 128, 172, 72, 1, 125, 169, 69, 1, 124, 168, 68, 1, 122, 166, 66, 1, 122, 166, 66, 1, 122, 166, 66, 1, 128, 172, 72, 1, 127, 171, 71, 1, 124, 168, 68, 1, 124, 168, 68, 1, 130, 174, 74, 1, 125, 169, 69, 1, 128, 172, 72, 1, 126, 170, 70, 1, 128, 172, 72, 1, 130, 174, 74, 1, 124, 168, 68, 1, 128, 172, 72, 1, 128, 172, 72, 1, 127, 171, 71, 1, 127, 171, 71, 1, 126, 170, 70, 1, 128, 172, 72, 1, 123, 167, 67, 1, 129, 173, 73, 1, 130, 174, 74, 1, 126, 170, 70, 1, 128, 172, 72, 1, 127, 171, 71, 1, 124, 168, 68, 1, 131, 175, 75, 1, 127, 171, 71, 1, 126, 170, 70, 1, 124, 168, 68, 1, 123, 167, 67, 1, 128, 172, 72, 1, 130, 174, 74, 1, 127, 171, 71, 1, 132, 176, 76, 1, 127, 171, 71, 1, 133, 177, 77, 1, 126, 170, 70, 1, 126, 170, 70, 1, 128, 172, 72, 1, 128, 172, 72, 1, 126, 170, 70, 1, 130, 174, 74, 1, 128, 172, 72, 1, 129, 173, 73, 1, 131, 175, 75, 1, 129, 173, 73, 1, 128, 172, 72, 1, 133, 177, 77, 1, 134, 178, 78, 1, 133, 177, 77, 1, 127, 171, 71, 1, 131, 175, 75, 1, 132, 176, 76, 1, 131, 175, 75, 1, 129, 173, 73, 1, 127, 171, 71, 1, 127, 171, 71, 1, 123, 167, 67, 1, 126, 170, 70, 1, 127, 171, 71, 1, 124, 168, 68, 1, 130, 174, 74, 1, 131, 175, 75, 1, 129, 173, 73, 1, 135, 179, 79, 1, 134, 178, 78, 1, 136, 180, 80, 1, 134, 178, 78, 1, 128, 172, 72, 1, 131, 175, 75, 1, 133, 177, 77, 1, 132, 176, 76, 1, 128, 172, 72, 1, 129, 173, 73, 1, 133, 177, 77, 1, 131, 175, 75, 1, 126, 170, 70, 1, 127, 171, 71, 1, 128, 172, 72, 1, 135, 179, 79, 1, 136, 180, 80, 1, 133, 177, 77, 1, 130, 174, 74, 1, 129, 173, 73, 1, 129, 173, 73, 1, 129, 173, 73, 1, 127, 171, 71, 1, 128, 172, 72, 1, 131, 175, 75, 1, 134, 178, 78, 1, 134, 178, 78, 1, 128, 172, 72, 1, 130, 174, 74, 1, 127, 171, 71, 1, 125, 169, 69, 1, 130, 174, 74, 1, 131, 175, 75, 1, 130, 174, 74, 1, 136, 180, 80, 1, 133, 177, 77, 1, 132, 176, 76, 1, 131, 175, 75, 1, 129, 173, 73, 1, 131, 175, 75, 1, 133, 177, 77, 1, 133, 177, 77, 1, 134, 178, 78, 1, 130, 174, 74, 1, 128, 172, 72, 1, 128, 172, 72, 1, 132, 176, 76, 1, 133, 177, 77, 1, 134, 178, 78, 1, 127, 171, 71, 1, 130, 174, 74, 1, 134, 178, 78, 1, 127, 171, 71, 1, 133, 177, 77, 1, 127, 171, 71, 1, 133, 177, 77, 1, 135, 179, 79, 1, 130, 174, 74, 1, 137, 181, 81, 1, 131, 175, 75, 1, 131, 175, 75, 1, 132, 176, 76, 1, 135, 179, 79, 1, 134, 178, 78, 1, 132, 176, 76, 1, 130, 174, 74, 1, 127, 171, 71, 1, 128, 172, 72, 1, 133, 177, 77, 1, 133, 177, 77, 1, 131, 175, 75, 1, 134, 178, 78, 1, 136, 180, 80, 1, 138, 182, 82, 1, 136, 180, 80, 1, 134, 178, 78, 1, 134, 178, 78, 1, 133, 177, 77, 1, 136, 180, 80, 1, 132, 176, 76, 1, 125, 169, 69, 1, 128, 172, 72, 1, 129, 173, 73, 1, 127, 171, 71, 1, 125, 169, 69, 1, 130, 174, 74, 1, 127, 171, 71, 1, 125, 169, 69, 1, 129, 173, 73, 1, 132, 176, 76, 1, 131, 175, 75, 1, 131, 175, 75, 1, 134, 178, 78, 1, 132, 176, 76, 1, 134, 178, 78, 1, 126, 170, 70, 1, 127, 171, 71, 1, 127, 171, 71, 1, 123, 167, 67, 1, 122, 166, 66, 1, 127, 171, 71, 1, 121, 165, 65, 1, 126, 170, 70, 1, 126, 170, 70, 1, 131, 175, 75, 1, 130, 174, 74, 1, 131, 175, 75, 1, 134, 178, 78, 1, 131, 175, 75, 1, 137, 181, 81, 1, 135, 179, 79, 1, 127, 171, 71, 1, 125, 169, 69, 1, 123, 167, 67, 1, 126, 170, 70, 1, 120, 164, 64, 1, 121, 165, 65, 1, 124, 168, 68, 1, 125, 169, 69, 1, 126, 170, 70, 1, 130, 174, 74, 1, 133, 177, 77, 1, 131, 175, 75, 1, 136, 180, 80, 1, 139, 183, 83, 1, 137, 181, 81, 1, 138, 182, 82, 1, 128, 172, 72, 1, 124, 168, 68, 1, 125, 169, 69, 1, 124, 168, 68, 1, 126, 170, 70, 1, 123, 167, 67, 1, 122, 166, 66, 1, 124, 168, 68, 1, 119, 163, 63, 1, 121, 165, 65, 1, 128, 172, 72, 1, 124, 168, 68, 1, 134, 178, 78, 1, 137, 181, 81, 1, 132, 176, 76, 1, 131, 175, 75};
	
	static {
		//default column: first four block IDs set, the rest stays zero
		blockIdDefaults[0] = 7;
		blockIdDefaults[1] = 3;
		blockIdDefaults[2] = 3;
		blockIdDefaults[3] = 2;
		//first two entries stay zero, the rest is 255
		for(int i=2; i<blockDataDefaults.length; i++)
			blockDataDefaults[i] = 255;
	}
	
	/**
	 * When height is non-null, height[i] becomes block ID i of the column that is repeated in
	 * every slot. A null height falls back to the no-argument defaults.
	 */
	public static byte[] getBytes(int[] height){
		byte[] bytes;
		if(height != null){
			// Uses the same length as getBytes(), so both layouts match.
			bytes = new byte[biomeStart + biomeCount * biomeLength + tableCount * tableDefaults.length];
	
			byte[] blockIds = new byte[blockIdsLength];
			// height may hold at most 128 entries, the length of blockIds, or the write inside
			// this loop goes out of bounds.
			for(int i=0; i<height.length; i++){
				// Values outside 0 to 255 are skipped, which leaves that ID at 0.
				if(height[i] < 256 && height[i] >= 0)
					blockIds[i] = (byte) (height[i] & 0xff);
			}
			
			byte[] blockData = new byte[blockDataLength];
			// Data byte i covers block IDs 2i and 2i+1. Its low nibble is 0xF when ID 2i is 0, and
			// its high nibble is 0xF when ID 2i+1 is 0. For the IDs {7,3,3,2,0,...}, bytes 0 and 1
			// come out as 0 and every later byte as 255, which matches blockDataDefaults.
			for(int i=0; i<blockData.length; i++) {
				byte dataByte = 0;
				//TODO can check if the corresponding block ID is default there, if not it will not be air
				if(blockIds[i * 2] == 0)
					dataByte = (byte) 15;
				// The compound assignment narrows back to byte, so 15 | 240 gives all bits set.
				if(blockIds[i * 2 + 1] == 0)
					dataByte |= (byte) 240;
				blockData[i] = dataByte;
			}
			
			// Every biome byte gets the low 8 bits of height.length. With 16 heights, for example,
			// each byte is 16.
			byte[] biomes = new byte[biomeLength];
			for(int i=0; i<biomes.length; i++)
				biomes[i] = (byte) (height.length & 0xff);
			
			//actual setting in datastream
			for(int i=blockIdsStart; i<blockIdsStart + blockIdsCount * blockIdsLength; i += blockIds.length) {
				for(int j=0; j<blockIds.length; j++){
					bytes[i + j] = blockIds[j];
				}
			}
			
			for(int i=blockDataStart; i<blockDataStart + blockDataCount * blockDataLength; i += blockData.length) {
				for(int j=0; j<blockData.length; j++) {
					bytes[i + j] = blockData[j];
				}
			}
			
			// Because the loop is bounded by tableStart, the 16-byte pattern is written 16 times.
			for(int i=biomeStart; i<tableStart; i += biomeLength) {
				for(int j=0; j<biomes.length; j++) {
					bytes[i + j] = biomes[j];
				}
			}
			
			// With tableCount at 1, this loop runs a single pass that copies the table once.
			for(int i=tableStart; i<tableStart + tableCount * tableDefaults.length; i += tableDefaults.length) {
				for(int j=0; j<tableDefaults.length; j++) {
					bytes[i + j] = (byte) tableDefaults[j];
				}
			}
		}
		else
			bytes = getBytes();
		return bytes;
	}
	
	/**
	 * Fills the same layout from the static defaults, which the static initializer must already
	 * have set up. That is guaranteed before any call can run.
	 */
	public static byte[] getBytes(){
		byte[] bytes = new byte[biomeStart + biomeCount * biomeLength + tableCount * tableDefaults.length];
		// Each of the 256 slots receives the default column: IDs 7, 3, 3, 2, followed by 124
		// zeros.
		for(int i=blockIdsStart; i<blockIdsStart + blockIdsCount * blockIdsLength; i += blockIdDefaults.length) {
			for(int j=0; j<blockIdDefaults.length; j++){
				bytes[i + j] = blockIdDefaults[j];
			}
		}
		
		for(int i=blockDataStart; i<blockDataStart + blockDataCount * blockDataLength; i += blockDataDefaults.length) {
			for(int j=0; j<blockDataDefaults.length; j++) {
				bytes[i + j] = (byte) blockDataDefaults[j];
			}
		}
		
		// Every biome byte in the 256-byte region becomes 4.
		for(int i=biomeStart; i<tableStart; i += biomeDefaults.length) {
			for(int j=0; j<biomeDefaults.length; j++) {
				bytes[i + j] = biomeDefaults[j];
			}
		}
		
		for(int i=tableStart; i<tableStart + tableCount * tableDefaults.length; i += tableDefaults.length) {
			for(int j=0; j<tableDefaults.length; j++) {
				bytes[i + j] = (byte) tableDefaults[j];
			}
		}
		
		return bytes;
	}
}
