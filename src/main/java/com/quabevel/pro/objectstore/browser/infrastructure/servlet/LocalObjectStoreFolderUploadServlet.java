/*
 * Servlet that turns a streamed multipart folder upload into one uploadFolder call on the browser
 * service. The superclass passes in the fields read so far and, when a file part has already been
 * reached, that part's stream. FileParts then walks the remaining parts lazily, pairing each file
 * with the name field sent right before it. Files are yielded only as the consumer asks for them.
 */
package com.quabevel.pro.objectstore.browser.infrastructure.servlet;

import com.quabevel.pro.common.exceptions.ExceptionReportingService;
import com.quabevel.pro.objectstore.browser.api.ObjectStoreBrowserService;
import com.quabevel.pro.objectstore.browser.api.ObjectStoreUploadFolderRequestRepresentation;
import com.quabevel.pro.objectstore.browser.api.ObjectStoreUploadFolderRequestRepresentation.FileToUpload;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

import org.apache.commons.fileupload2.core.FileItemInput;
import org.apache.commons.fileupload2.core.FileItemInputIterator;

/**
 * POST /api/objectstore/browser/upload-folder: multipart fields connectionId, rootDirectory and
 * path, then the folder's files, each stored at its relative name under path. A file's name is
 * the field "name" sent right before it, else the part's file name; the first file needs the field.
 */
public class LocalObjectStoreFolderUploadServlet extends AbstractObjectStoreFolderUploadServlet {

    /**
     * Form field that gives the stored name of the file that follows it.
     */
    private static final String NAME_FIELD = "name";

    private final ObjectStoreBrowserService browserService;

    @Inject
    public LocalObjectStoreFolderUploadServlet(ObjectMapper objectMapper, ExceptionReportingService exceptionReportingService,
                                               ObjectStoreBrowserService browserService) {
        super(objectMapper, exceptionReportingService);
        this.browserService = browserService;
    }

    /**
     * Fields are those the superclass read before the first file. Stream, when present, is the
     * content of that first file.
     */
    @Override
    protected void consume(FileItemInputIterator itemIterator, Map<String, String> fields, @Nullable InputStream stream) {
        // The first file can take its name only from a field that was already read.
        if (stream != null && fields.get(NAME_FIELD) == null) {
            throw new IllegalArgumentException("The field 'name' must come before the first file");
        }
        // A missing path field becomes the empty string; connectionId and rootDirectory are passed
        // as read, possibly null.
        browserService.uploadFolder(new ObjectStoreUploadFolderRequestRepresentation(fields.get("connectionId"),
                fields.get("rootDirectory"), fields.getOrDefault("path", ""),
                new FileParts(itemIterator, stream == null ? null : new FileToUpload(fields.get(NAME_FIELD), stream))));
    }

    /**
     * The files of the request, read one after another; a file's content must be read before the
     * next is asked for.
     */
    private static final class FileParts implements Iterator<FileToUpload> {
        private final FileItemInputIterator items;
        @Nullable
        private FileToUpload next;

        private FileParts(FileItemInputIterator items, @Nullable FileToUpload first) {
            this.items = items;
            this.next = first;
        }

        /**
         * Advances through the parts only while no file is buffered, so repeated calls do not skip
         * files. Form parts other than the name field are passed over.
         */
        @Override
        public boolean hasNext() {
            try {
                // Local to this call, so a name applies only to a file found in the same scan. A
                // name field with no file after it is dropped.
                String name = null;
                while (next == null && items.hasNext()) {
                    FileItemInput item = items.next();
                    if (item.isFormField()) {
                        if (NAME_FIELD.equals(item.getFieldName())) {
                            // The field value is read fully and decoded as UTF-8.
                            name = new String(item.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                        }
                    } else {
                        // Example: parts name="x/a.txt", then file "a.txt", then file "b.txt" with
                        // no name before it, are stored as "x/a.txt" and "b.txt".
                        next = new FileToUpload(name != null ? name : item.getName(), item.getInputStream());
                    }
                }
                // False only when the parts run out with no file buffered.
                return next != null;
            } catch (IOException e) {
                // Iterator methods cannot throw IOException, so read failures are wrapped.
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public FileToUpload next() {
            // hasNext fills the buffer, so next works even without a prior hasNext call.
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            var file = next;
            // Clearing the buffer lets the following hasNext move on to the next part.
            next = null;
            return file;
        }
    }
}
