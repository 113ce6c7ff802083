/*
 * Reads a remote file from a socket that carries data frames: each frame is a header giving a
 * payload length followed by that many bytes, and a zero-length frame marks end of file. Bytes are
 * staged in a fixed buffer tracked by _position, _next, _valid and _remainingDataOnWire. Seeking
 * within the buffer only moves the cursor; otherwise the client opens a new socket at the target
 * offset for the same etag. Positional reads go through a separate temporary stream, so they leave
 * this stream's position untouched.
 */
package com.emc.hadoop.fs.vipr;

import com.emc.vipr.hdfs.proto.DataTransfer;
import com.emc.vipr.hdfs.proto.DataTransferHelper;
import com.emc.vipr.hdfs.proto.ProtocolHelper;
import com.emc.vipr.hdfs.util.Validate;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PositionedReadable;
import org.apache.hadoop.fs.Seekable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the {@link java.io.InputStream} and {@link org.apache.hadoop.fs.Seekable}
 * interface for ViPR HDFS.
 * 
 * This class should be used by ViPRFileSystem class rather than directly.
 */
public final class ViPRInputStream extends InputStream implements Seekable,
        PositionedReadable {
    private static final Logger _log = LoggerFactory
            .getLogger(ViPRInputStream.class);

    /**
     * Creates a new ViPR stream from the given parameters.
     * 
     * @param client
     *            for communicating with ViPR HDFS.
     * @param socket
     *            the socket for reading data frames.
     * @param path
     *            the path to the file being read.
     * @param etag
     *            the file version identifier of the file.
     * @param bufferSize the number of bytes in the internal buffer.
     */
    public ViPRInputStream(ViPRFileSystemClientBase client, Socket socket,
            Path path, String etag, int bufferSize, FileSystem.Statistics statistics) {
        Validate.isNotNull(client, "client");
        Validate.isNotNull(socket, "socket");
        Validate.isNotNull(path, "path");
        Validate.isNotNull(etag, "etag");
        Validate.isPositive(bufferSize, "bufferSize");

        this._client = client;
        this._socket = socket;
        this._path = path;
        this._etag = etag;

        // The buffer size bounds how many bytes one refill takes from the wire, whatever the frame
        // size.
        this._buffer = new byte[bufferSize];
        this._statistics = statistics;
    }

    @Override
    public final int read() throws IOException {
        synchronized (_lock) {
            // Refills only when every buffered byte has been consumed; if the buffer is still
            // empty afterwards, the end-of-file frame was seen.
            fillNoLock();

            if (_next == _valid) {
                return -1;
            }

            if (_statistics != null) {
                _statistics.incrementBytesRead(1);
            }

            // Masking turns the signed byte into 0..255, so a 0xFF data byte is not mistaken for
            // the -1 end marker.
            return _buffer[_next++] & 0xff;
        }
    }

    @Override
    public final int read(byte[] buffer, int offset, int length)
            throws IOException {
        synchronized (_lock) {
            int next = offset;

            fillNoLock();

            if (_next == _valid) {
                return -1;
            }

            // At most one refill happens per call, so fewer bytes than length may come back: with
            // 10 bytes buffered and length 100 the result is 10.
            int count = Math.min(length, _valid - _next);

            for (int i = 0; i < count; ++i) {
                buffer[next++] = _buffer[_next++];
            }

            if (_statistics != null && count > 0) {
                _statistics.incrementBytesRead(count);
            }

            return count;
        }
    }

    @Override
    public final int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public final void seek(long pos) throws IOException {
        synchronized (_lock) {
            // Example: with _position 1000 and _valid 500, seeking to 1200 sets _next to 200, and
            // seeking to 1500 sets it to 500, so the next read refills from the same socket;
            // seeking to 999 or 1501 reconnects.
            if (_position <= pos && pos <= _position + _valid) {
                _next = (int)(pos - _position);
                return;
            }

            // The old socket is closed quietly because it is about to be replaced and its unread
            // frame data is no longer needed.
            closeSocketNoFail(_socket);

            _socket = _client.seek(_path, pos, _etag, _buffer.length)
                    .value();
            // All buffer and frame counters are reset, including _eof, so the next read starts
            // with a fresh frame header on the new socket.
            _position = pos;
            _valid = 0;
            _next = 0;
            _remainingDataOnWire = 0;
            _eof = false;
        }
    }

    @Override
    public final void close() throws IOException {
        synchronized (_lock) {
            try {
                this._socket.close();
            } catch (IOException ex) {
                _log.error("close failed", ex);
                throw ex;
            } catch (Throwable t) {
                _log.error("close failed", t);
                throw new RuntimeException(t);
            }
        }
    }

    @Override
    public final long getPos() throws IOException {
        synchronized (_lock) {
            return _position + _next;
        }
    }

    @Override
    public final boolean seekToNewSource(long targetPos) throws IOException {
        // There is only one data source, so no alternative is tried.
        return false;
    }

    @Override
    public final int read(long position, byte[] buffer, int offset, int length)
            throws IOException {
        // Opens a second connection at position with this stream's etag and reads through it once,
        // so it may return fewer than length bytes; this stream's buffer and position are not
        // touched.
        ProtocolHelper.Etag<Socket> result = this._client.seek(_path, position,
                _etag, buffer.length);
        ViPRInputStream dup = new ViPRInputStream(this._client,
                result.value(), _path, result.etag(),
                buffer.length, this._statistics);

        try {
            return dup.read(buffer, offset, length);
        } finally {
            dup.close();
        }
    }

    @Override
    public final void readFully(long position, byte[] buffer, int offset,
            int length) throws IOException {
        ProtocolHelper.Etag<Socket> result = this._client.seek(_path, position,
                _etag, buffer.length);
        ViPRInputStream dup = new ViPRInputStream(this._client,
                result.value(), _path, result.etag(),
                buffer.length, this._statistics);

        try {
            int next = offset;

            // Loops because each read returns only what one refill produced: length 100 may arrive
            // as 60 then 40. A -1 before length is reached means the file ended early.
            for (int remaining = length; remaining > 0;) {
                int read = dup.read(buffer, next, remaining);

                if (read == -1) {
                    throw new IOException("read past EOF");
                }

                next += read;
                remaining -= read;
            }
        } finally {
            dup.close();
        }
    }

    @Override
    public final void readFully(long position, byte[] buffer) throws IOException {
        readFully(position, buffer, 0, buffer.length);
    }

    @Override
    public int available() throws IOException {
        if (_socket.isClosed()) {
            throw new IOException("Stream closed.");
        }

        // While open this defers to the base InputStream, which reports 0 bytes.
        return super.available();
    }

    private final void fillNoLock() throws IOException {
        // There is nothing to do at end of file or while unread bytes remain.
        if (_eof || _next < _valid) {
            return;
        }

        try {
            if (!_socket.isConnected()) {
                throw new IOException("Connection lost");
            }

            // Folding the consumed bytes into _position keeps getPos() = _position + _next correct
            // across refills.
            _position += _next;
            _next = 0;
            _valid = 0;

            InputStream input = this._socket.getInputStream();

            // A new header is read only when the previous frame is fully drained.
            if (_remainingDataOnWire == 0) {
                DataTransfer.DataMessage message = DataTransferHelper
                        .tryRead(input);

                if (message == null || !message.isReadDataMessage()) {
                    throw new IOException("Invalid header");
                }

                if (message.asReadDataMessage().length() == 0) {
                    _eof = true;
                    return;
                }

                _remainingDataOnWire = message.asReadDataMessage().length();
            }

            // Reads at most the smaller of the buffer size and the remaining frame bytes, so bytes
            // of the next frame are never taken as payload. Example: a 10000-byte frame with a
            // 4096-byte buffer takes at least three fills before the next header is read.
            int read = input.read(_buffer, 0, Math.min(_buffer.length,
                    _remainingDataOnWire));
            if (read < 0) {
                throw new IOException("Connection closed inside a data frame");
            }

            _remainingDataOnWire -= read;
            _valid = read;

        } catch (IOException ex) {
            _log.error("fill failed", ex);
            throw ex;
        } catch (Throwable t) {
            _log.error("fill failed", t);
            throw new RuntimeException(t);
        }
    }

    /**
     * Swallows every failure so that seek can go on to open the replacement connection.
     */
    private final static void closeSocketNoFail(Socket socket) {
        try {
            socket.close();
        } catch (Throwable t) {
            // No op.
        }
    }

    /**
     * File offset of _buffer[0].
     */
    private long _position = 0;
    private int _valid = 0;
    private int _next = 0;
    /**
     * Payload bytes of the current frame still unread on the socket; 0 means the next fill reads a
     * header.
     */
    private int _remainingDataOnWire = 0;
    /**
     * Set by a zero-length frame and cleared only by a seek that reconnects.
     */
    private boolean _eof = false;

    private final byte[] _buffer;
    private final Path _path;
    /**
     * Passed on every reconnect and every positional read.
     */
    private final String _etag;
    private final ViPRFileSystemClientBase _client;
    private final FileSystem.Statistics _statistics;
    /**
     * Guards position, buffer and socket state for the sequential methods; positional reads don't
     * take it because they use their own temporary stream.
     */
    private final Object _lock = new Object();

    /**
     * The socket for reading data frames. This variable will be updated during
     * seek() operation. As such, we keep it non-final.
     */
    private Socket _socket;
}
