/*
 * Buffers bytes written by callers and sends them over a socket as append messages, each a header
 * giving the byte count followed by the payload. The public write, flush, hsync and close methods
 * take one shared lock and delegate to the NoLock helpers, so the buffer index, the unsynced byte
 * count and the file position change together. writeNoLock cuts input so a chunk ends exactly at
 * each block boundary, then flushes and syncs there. syncNoLock sends a sync message and waits for
 * the peer's acknowledgement. close flushes and syncs, then sends a close message before closing
 * the socket.
 */
package com.emc.hadoop.fs.vipr;

import com.emc.vipr.hdfs.proto.DataTransfer;
import com.emc.vipr.hdfs.proto.DataTransferHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.hadoop.fs.Syncable;
import org.apache.hadoop.util.Progressable;
import org.apache.log4j.Logger;

/**
 * Implements hadoop compatible output stream writing to a simple protocol
 * stream.
 */
public final class ViPROutputStream extends OutputStream implements Syncable {
  private static final Logger _log = Logger.getLogger(ViPROutputStream.class);

  public ViPROutputStream(Socket socket, int bufferSize, Progressable progress,
      long position, long blockSize) {
    _socket = socket;
    _buffer = new byte[bufferSize];
    _progress = progress;
    // Starting offset in the file; block boundaries are counted from it, so a nonzero start moves
    // where the first boundary sync happens.
    _position = position;
    _blockSize = blockSize;
  }

  @Override
  public final void write(int data) throws IOException {
    write(new byte[] { (byte) data}, 0, 1);
  }

  @Override
  public final void write(byte[] data) throws IOException {
    write(data, 0, data.length);
  }

  @Override
  public final void write(byte[] data, int offset, int length) throws IOException {
    try {
      synchronized (_lock) {
        writeNoLock(data, offset, length);
      }
    }
    catch(IOException e) {
      _log.error("write failed", e);
      throw e;
    }
    catch(Throwable e) {
      _log.error("write failed", e);
      throw new RuntimeException(e);
    }
  }
  
  private final void writeNoLock(byte[] data, int offset, int length) throws IOException {
    int next = offset;
    int remaining = length;

    while (remaining > 0) {
      // A full buffer is sent before copying more, so each pass has room for at least one byte.
      if (_next == _buffer.length) {
        flushNoLock();
      }
      // 1. determine size before block completed
      int size = Math.min(remaining, _buffer.length - _next);
      
      // Bytes left until the current block ends; e.g. blockSize 100 and _position 90 give 10. At
      // an exact boundary the modulo is 0, so the whole block size comes back.
      int sizeToFillBlock = (int)_blockSize - (int)(_position % _blockSize);
      // With 10 bytes to the boundary and 64 free buffer bytes, size is cut to 10 and sync is set;
      // with only 5 free bytes no sync happens and the next pass finishes the block.
      boolean sync = 0 < sizeToFillBlock && sizeToFillBlock <= size;
      if (sync) {
        size = sizeToFillBlock;
      }
      
      // 2. remove the size to be written
      remaining -= size;
      // Position is advanced before the copy because the copy loop counts size down to zero.
      _position += size;

      // 3. copy data to buffer
      while (size-- > 0) {
        _buffer[_next++] = data[next++];
      }
      
      // The buffer now ends on a block boundary, so it is sent and committed before any byte of
      // the next block is buffered.
      if (sync) {
        flushNoLock();
        syncNoLock();
      }
    }
  }

  /**
   * Flushes buffered data.
   */
  @Override
  public final void flush() throws IOException {
    try {
      synchronized (_lock) {
        flushNoLock();
      }
    }
    catch(IOException e) {
      _log.error("flush failed", e);
      throw e;
    }
    catch(Throwable e) {
      _log.error("flush failed", e);
      throw new RuntimeException(e);
    }
  }

  private final void flushNoLock() throws IOException {
    // An empty buffer sends nothing, so no header with a zero count is ever written.
    if (_next == 0) {
      return;
    }
    if (!_socket.isConnected()) {
      throw new IOException("socket closed");
    }

    OutputStream output = _socket.getOutputStream();

    DataTransfer.AppendDataMessage header = new DataTransfer.AppendDataMessage(_next);
    DataTransferHelper.write(output, header);
    
    output.write(_buffer, 0, _next);
    output.flush();
    
    // update keepalive thread w/ progress
    if (_progress != null) {
      _progress.progress();
    }

    // commit once a full block worth of data has been sent
    _bytesWritten += _next;
    if (_bytesWritten >= _blockSize) {
      syncNoLock();
    }
    
    // reset the buffer
    _next = 0;
  }

  /**
   * Flushes buffer, commits write, and closes connection.
   */
  @Override
  public final void close() throws IOException {
    try {
      synchronized (_lock) {
        flushNoLock();
        // The final sync comes after the last flush so every byte is acknowledged before the close
        // message goes out.
        syncNoLock();

        if (_socket.isClosed()) {
          return;
        }
        DataTransfer.CloseDataMessage header = new DataTransfer.CloseDataMessage();
        DataTransferHelper.write(_socket.getOutputStream(), header);
   
        _socket.close();
      }
    }
    catch(IOException e) {
      _log.error("close failed", e);
      // The socket is closed on any failure and the original error is then propagated.
      _socket.close();
      throw e;
    }
    catch(Throwable e) {
      _log.error("close failed", e);
      _socket.close();
      throw new RuntimeException(e);
    }
  }

  @Deprecated
  public void sync() throws IOException{
    hsync();
  }

  public void hflush() throws IOException {
    flush();
  }

  public void hsync() throws IOException {
    try {
      synchronized (_lock) {
        flushNoLock();
        syncNoLock();
      }
    }
    catch(IOException e) {
      _log.error("sync failed", e);
      throw e;
    }
    catch(Throwable e) {
      _log.error("sync failed", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns at once when nothing was sent since the last sync. The counter is cleared before the
   * ack is read, so a failed ack still leaves it at zero.
   */
  private final void syncNoLock() throws IOException {
    if (_bytesWritten == 0) {
      return;
    }
    
    OutputStream output = _socket.getOutputStream();
    
    DataTransfer.SyncDataMessage sync = new DataTransfer.SyncDataMessage();
    DataTransferHelper.write(output, sync);
    output.flush();
    
    _bytesWritten = 0;
    
    DataTransfer.DataMessage ack = DataTransferHelper.tryRead(_socket.getInputStream());
    // A missing message (tryRead returned null) or any message other than a sync response fails
    // the commit.
    if (ack == null || !ack.isSyncResponseDataMessage()) {
      throw new IOException("sync failed to ack");
    }
  }

  private long _bytesWritten = 0;
  
  // position in buffer
  private int _next = 0; 
  
  // buffer storage
  private final byte[] _buffer;
  
  // network socket
  private final Socket _socket;
  
  // hadoop progress thread callback
  private final Progressable _progress;

  // world view of the file position
  private long _position;

  // the write block size
  private final long _blockSize;
  
  // lock object
  private final Object _lock = new Object();
}
