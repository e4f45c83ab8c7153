/*
 * Keeps each file alone in its own folder, root/type/id/, and finds a file by id by searching
 * every type folder. saveFileContent creates that folder and find returns the first entry inside a
 * matching id folder. deleteFile removes the whole id folder. The id folder's creation time serves
 * as the file's creation time, both in descriptions and for garbage collection.
 */
package com.quabevel.pro.fs.core;

import com.quabevel.pro.fs.api.FileDescriptionRepresentation;
import com.quabevel.pro.fs.api.FileService;
import com.quabevel.pro.id.api.IdGenerator;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Keeps files on this machine's disk, as "folder/type/id/name".
 */
public class LocalFileService implements FileService {

    public static final String FOLDER = "localFileStoreFolder";

    private final Path root;
    private final IdGenerator idGenerator;

    @Inject
    public LocalFileService(@Named(FOLDER) Path root, IdGenerator idGenerator) {
        this.root = root;
        this.idGenerator = idGenerator;
    }

    @Override
    public FileDescriptionRepresentation saveFileContent(String type, String name, InputStream content) {
        // Files.copy without options fails if the target already exists, so a repeated id would
        // throw.
        var id = idGenerator.generate();
        // Only the last segment of the name is kept, so a name cannot lead out of the file's folder.
        var file = root.resolve(type).resolve(id).resolve(Path.of(name).getFileName().toString());
        try {
            // Creates the type and id folders as needed.
            Files.createDirectories(file.getParent());
            Files.copy(content, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return describe(type, file);
    }

    @Override
    public Optional<String> enforceFileAndGetName(String id) {
        // Only the file name comes back, e.g. "driver.jar" for root/type/id/driver.jar.
        return find(id).map(file -> file.getFileName().toString());
    }

    @Override
    public Optional<String> enforceFileAndGetFilePath(String id) {
        return find(id).map(Path::toString);
    }

    @Override
    public boolean exists(String id) {
        return find(id).isPresent();
    }

    @Override
    public void deleteFile(String id) {
        find(id).ifPresent(file -> {
            // Walks the id folder rather than the file alone and deletes by reverse path order, so
            // children go before their parents; an unknown id does nothing.
            try (Stream<Path> paths = Files.walk(file.getParent())) {
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    @Override
    public Collection<String> getFileIdsOfTypeCreatedBefore(String type, Instant instant) {
        var folder = root.resolve(type);
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> ids = Files.list(folder)) {
            // The age comes from each id folder's creation time, not its file's; plain files
            // directly under the type folder are listed as well.
            return ids.filter(dir -> created(dir).isBefore(instant)).map(dir -> dir.getFileName().toString()).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Optional<Path> find(String id) {
        // Ids with a path separator or a leading dot are refused, so the lookup cannot leave
        // root/type; for example ".." gives empty.
        if (!Files.isDirectory(root) || id.contains("/") || id.contains("\\") || id.startsWith(".")) {
            return Optional.empty();
        }
        try (Stream<Path> types = Files.list(root)) {
            // Type folders are searched in listing order, and the first match wins.
            for (Path type : types.toList()) {
                var folder = type.resolve(id);
                if (Files.isDirectory(folder)) {
                    try (Stream<Path> files = Files.list(folder)) {
                        // An empty id folder does not match, and the search goes on with the next
                        // type.
                        var file = files.findFirst();
                        if (file.isPresent()) {
                            return file;
                        }
                    }
                }
            }
            return Optional.empty();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private FileDescriptionRepresentation describe(String type, Path file) {
        // The id is the parent folder's name, so the description carries the generated id.
        return new FileDescriptionRepresentation(file.getParent().getFileName().toString(), type,
                FileDescriptionRepresentation.Source.LOCAL, file.getFileName().toString(), file.toString(),
                created(file.getParent()));
    }

    private static Instant created(Path path) {
        try {
            // Where the file system keeps no creation time, creationTime may return another
            // timestamp in its place.
            return Files.readAttributes(path, BasicFileAttributes.class).creationTime().toInstant();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
