/*
 * Reads a multipart upload as a stream, collecting the text form fields that come before the first
 * file part. It then hands the iterator, those fields and the file's stream to a subclass through
 * consume. This class never reads form fields sent after the file part itself, so clients must put
 * them first.
 */
package com.quabevel.pro.objectstore.browser.infrastructure.servlet;

import com.quabevel.pro.common.exceptions.QuabevelAbortedException;
import com.quabevel.pro.common.exceptions.ExceptionReportingService;
import com.quabevel.pro.common.servlet.AbstractFolderImportServlet;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.fileupload2.core.FileItemInput;
import org.apache.commons.fileupload2.core.FileItemInputIterator;
import org.apache.commons.fileupload2.jakarta.servlet5.JakartaServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractObjectStoreFolderUploadServlet extends AbstractFolderImportServlet {

    private final static Logger log = LoggerFactory.getLogger(AbstractObjectStoreFolderUploadServlet.class);

    public AbstractObjectStoreFolderUploadServlet(ObjectMapper objectMapper,
                                                  ExceptionReportingService exceptionReportingService) {
        super(objectMapper, exceptionReportingService);
    }

    protected AbstractObjectStoreFolderUploadServlet(ObjectMapper objectMapper,
                                                     String servletType,
                                                     ExceptionReportingService exceptionReportingService) {
        super(objectMapper, servletType, exceptionReportingService);
    }

    @Override
    protected void process(final HttpServletRequest request, final HttpServletResponse response) {
        String servletType = getServletType();

        try {
            JakartaServletFileUpload<?, ?> upload = new JakartaServletFileUpload<>();
            FileItemInputIterator itemIterator = upload.getItemIterator(request);
            // The TreeMap keeps fields sorted by name; if a field name repeats, only its last
            // value is kept.
            TreeMap<String, String> fields = new TreeMap<>();
            boolean isFormFieldsOnly = true;
            while (itemIterator.hasNext()) {
                FileItemInput item = itemIterator.next();
                try (InputStream stream = item.getInputStream()) {
                    // On the first file part the subclass takes over the rest of the iterator, and
                    // the loop stops so that later parts are left to consume. The stream is closed
                    // as soon as consume returns, so it must be fully read within that call.
                    if (!item.isFormField()) {
                        consume(itemIterator, fields, stream);
                        isFormFieldsOnly = false;
                        break;
                    } else {
                        fields.put(item.getFieldName(), new String(stream.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            }
            // When there is no file part, consume still runs once, with a null stream and an
            // iterator that has no items left.
            if (isFormFieldsOnly) {
                consume(itemIterator, fields, null);
            }
        } catch (QuabevelAbortedException e) {
            log.error("%s has been aborted".formatted(servletType), e);
            writeError(response, Response.Status.OK, e.getMessage());
        } catch (Exception e) {
            writeFailure(response, e);
        }
    }

    protected abstract void consume(final FileItemInputIterator itemIterator, final Map<String, String> fields, final InputStream stream)
        throws IOException;

}
