package com.dradavex.hydra;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Header fields read from a RIFF/WAVE byte image; sample data itself stays in the caller's array.
 */
final class WaveDesc {
	public int abps;
	public int channels;
	public int dataOffset;
	public int dataSize;
	public int encoding;
	public int numFrames;
	public String name;
	public int rate;
	
	public WaveDesc(String name) {
		this.name = name;
	}

	private void parseDATA(ByteBuffer buffer) throws BufferUnderflowException {
		dataSize = buffer.getInt();
		// Offset is into the whole file array, so reads add it to the file start rather than the
		// chunk start.
		dataOffset = buffer.position();
		// Skip the rest of the chunk data, and the pad byte that follows an odd size (a last
		// chunk may leave it out)
		((Buffer) buffer).position(buffer.position() + dataSize);
		if ((dataSize & 1) != 0 && buffer.hasRemaining())
			buffer.get();
	}
	
	private void parseFMT(ByteBuffer buffer) throws BufferUnderflowException {
		int size = buffer.getInt();
		encoding = buffer.getShort();
		channels = buffer.getShort();
		rate = buffer.getInt();
		abps = buffer.getInt();
		buffer.getShort(); // Block Align
		buffer.getShort(); // Significant Bits Per Sample
		// If there is more data than we currently read, just skip the rest
		if (size > 16) {
			int skip = buffer.getShort();
			((Buffer) buffer).position(buffer.position() + skip);
		}
	}

	private void parseRIFF(ByteBuffer buffer) throws BufferUnderflowException {
		// RIFF is treated as a plain header, so its sub-chunks are read by the same loop.
		buffer.getInt(); // file size
		buffer.getInt(); // file type
	}
	
	private void parseUnknown(ByteBuffer buffer) throws BufferUnderflowException {
		// Unknown chunks are skipped by their declared size so later chunks stay aligned.
		int skip = buffer.getInt();
		// Skip the chunk data, and its pad byte
		((Buffer) buffer).position(buffer.position() + skip);
		if ((skip & 1) != 0 && buffer.hasRemaining())
			buffer.get();
	}
	
	public void parse(byte[] buffer) throws IOException {
		ByteBuffer bb = ByteBuffer.wrap(buffer, 0, buffer.length);
		// WAVE fields are little-endian; the chunk ids in the switch are the tag bytes read as
		// little-endian ints.
		bb.order(ByteOrder.LITTLE_ENDIAN);

		int chunkID;

		try {
			while (bb.hasRemaining()) {
				chunkID = bb.getInt();
				switch (chunkID) {
					case 544501094: // "fmt "
						parseFMT(bb);
						break;
					case 1635017060: // "data"
						parseDATA(bb);
						break;
					case 1179011410: // "RIFF"
						parseRIFF(bb);
						break;
					default:
						parseUnknown(bb);
						break;
				}
			}
		} catch (BufferUnderflowException | IllegalArgumentException e) {
			throw new IOException();
		}
	}
}
