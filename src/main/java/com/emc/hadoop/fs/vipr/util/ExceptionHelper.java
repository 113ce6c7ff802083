/*
 * Translates a protocol status, plus an optional method name and error text, into the exception a
 * Hadoop filesystem caller expects, and turns a throwable's stack trace into a string.
 * throwException reads the first two varargs only when they are Strings and then switches on the
 * status. Every branch throws except the directory-exists status, which returns normally.
 * getStackTrace works on its own and does not use throwException.
 */
package com.emc.hadoop.fs.vipr.util;

import com.emc.vipr.hdfs.proto.Protocol;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import org.apache.hadoop.security.AccessControlException;

import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.ParentNotDirectoryException;
import org.apache.hadoop.fs.UnresolvedLinkException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionHelper {
    private final static Logger _log = LoggerFactory.getLogger(ExceptionHelper.class);

    /**
     * Throws proper exception for each error type.
     *
     * @param error
     * @throws java.io.IOException
     * @throws java.io.EOFException
     * @throws org.apache.hadoop.security.AccessControlException
     */
    public static final void throwException(Protocol.Status error, Object... i_params) throws IOException, EOFException, AccessControlException {
        // Non-null defaults let the equals check below run when the params are missing or not
        // Strings; for example, throwException(ERROR_INSUFFICIENT_PERMISSIONS) with no params
        // falls through to AccessControlException.
        String l_method = "";
        String l_errstr = "";
        if (i_params.length > 0 && i_params[0] instanceof String) {
            l_method = (String) i_params[0];
        }
        if (i_params.length > 1 && i_params[1] instanceof String) {
            l_errstr = (String) i_params[1];
        }
        _log.debug("ExceptionHelper l_method {}, l_errstr {}", l_method, l_errstr);
        switch (error) {
            case ERROR_OPERATION_ONLY_SUPPORTED_FOR_FILE:
                throw new IOException("Operation not permitted");
            case ERROR_FILE_NOT_FOUND:
                throw new FileNotFoundException(error.name());
            case ERROR_END_OF_FILE:
                throw new EOFException(error.name());
            case ERROR_DIRECTORY_EXISTS:
                // An existing directory is not treated as a failure: the call returns and the
                // caller goes on.
                return;
            case ERROR_INSUFFICIENT_PERMISSIONS:
                _log.debug("case ERROR_INSUFFICIENT_PERMISSIONS");
                // Only listLocatedStatus gets a plain IOException carrying the caller's text.
                // Elsewhere Hadoop's AccessControlException, an IOException.
                if (l_method.equals("listLocatedStatus")) {
                    _log.debug("throw IOException");
                    throw new IOException(l_errstr);
                } else {
                    _log.debug("throw AccessControlException");
                    throw new AccessControlException(error.name());
                }
            case ERROR_FILE_EXISTS:
                throw new FileAlreadyExistsException(error.name());
            case ERROR_UNRESOLVED_LINK:
                throw new UnresolvedLinkException();
            // Bad requests come out as an unchecked IllegalArgumentException rather than an
            // IOException, so callers that only catch IOException won't handle it.
            case ERROR_BAD_REQUEST:
                throw new IllegalArgumentException(error.name());
            case ERROR_PARENT_NOT_DIRECTORY:
                throw new ParentNotDirectoryException(error.name());
            // The generic status also prints this call site's trace to standard error before
            // throwing.
            case ERROR:
                (new Exception("Stack Trace")).printStackTrace();
                throw new IOException("ViPRFS internal error (ERROR).");
            // Any status without its own case becomes an IOException whose message holds the
            // status name.
            default:
                throw new IOException("ViPRFS internal error (" + error + ").");
        }
    }

    /**
     * The PrintWriter gathers the full trace, including causes, into the StringWriter's buffer,
     * which is returned as one string.
     */
    public static String getStackTrace(final Throwable th) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);
        th.printStackTrace(pw);
        return sw.getBuffer().toString();
    }
}
