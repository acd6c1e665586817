/*
 * Holds the format fields of a PCM WAVE stream and moves them between bytes and fields in both
 * directions. readHeader walks the chunks of a RIFF stream and keeps the fmt fields and the data
 * chunk size. It stops with the stream positioned on the first sample byte. writeHeader emits a
 * fixed 44-byte header from the same fields. Both work through little-endian buffers, and the read
 * helper fills each buffer fully or throws EOFException.
 */
package com.weldabex.gcp;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The RIFF/WAVE header of PCM audio: read from the start of a stream, which is then left at the
 * first sample, or written as the 44-byte canonical header.
 */
class WaveFmt {
    /**
     * Format code 1, which is PCM in the WAVE standard, stays the default until a constructor or
     * readHeader sets it.
     */
    private short format = 1;
    private short channels;
    private int sampleRate;
    private short bitsPerSample;
    private int dataSize;

    WaveFmt() {}

    WaveFmt(short format, short channels, int sampleRate, short bitsPerSample, int dataSize) {
        this.format = format;
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.dataSize = dataSize;
    }

    int getSampleRate() { return sampleRate; }
    short getChannels() { return channels; }
    short getBitsPerSample() { return bitsPerSample; }
    void setDataSize(int size) { dataSize = size; }

    /**
     * Reads the chunks up to the "data" chunk; a stream that is not RIFF/WAVE or ends before the
     * data throws IOException.
     */
    void readHeader(InputStream in) throws IOException {
        ByteBuffer riff = read(in, 12);
        // Only the ids at bytes 0 and 8 are checked; the RIFF size field at bytes 4 to 7 is read
        // but ignored.
        if (riff.getInt(0) != 0x46464952 || riff.getInt(8) != 0x45564157)
            throw new IOException("Not a RIFF/WAVE stream");
        boolean fmtRead = false;
        while (true) {
            ByteBuffer chunk = read(in, 8);
            int id = chunk.getInt(0);
            int size = chunk.getInt(4);
            if (id == 0x61746164) { // "data"
                // A data chunk that comes before any fmt chunk is rejected, because the format
                // fields would still be unset.
                if (!fmtRead)
                    throw new IOException("WAVE data before its fmt chunk");
                dataSize = size;
                return;
            }
            // Chunk bodies are padded to an even length, so a 17-byte chunk consumes 18 bytes.
            // Chunks other than fmt are read and dropped.
            ByteBuffer body = read(in, size + (size & 1));
            if (id == 0x20746d66) { // "fmt "
                format = body.getShort(0);
                channels = body.getShort(2);
                sampleRate = body.getInt(4);
                // Offset 14 of the fmt body holds bits per sample. The byte rate and block align
                // at offsets 8 and 12 are skipped here and recomputed by writeHeader.
                bitsPerSample = body.getShort(14);
                fmtRead = true;
            }
        }
    }

    void writeHeader(OutputStream out) throws IOException {
        // For 2 channels of 16 bits, blockAlign is 2 * 2 = 4 bytes per frame, so at 24000 Hz the
        // byte rate written is 96000.
        int blockAlign = channels * (bitsPerSample / 8);
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 + dataSize: the 44 header bytes minus the 8 bytes of the RIFF id and
        // the size field itself.
        b.putInt(0x46464952).putInt(36 + dataSize).putInt(0x45564157);
        b.putInt(0x20746d66).putInt(16).putShort(format).putShort(channels).putInt(sampleRate)
                .putInt(sampleRate * blockAlign).putShort((short) blockAlign).putShort(bitsPerSample);
        b.putInt(0x61746164).putInt(dataSize);
        out.write(b.array());
    }

    private static ByteBuffer read(InputStream in, int n) throws IOException {
        byte[] buf = new byte[n];
        for (int off = 0; off < n; ) {
            // InputStream.read may return fewer bytes than asked for, so the loop repeats until n
            // bytes are in; -1 before that means the stream ended early.
            int r = in.read(buf, off, n - off);
            if (r < 0)
                throw new EOFException("WAVE header cut short");
            off += r;
        }
        return ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
    }
}
