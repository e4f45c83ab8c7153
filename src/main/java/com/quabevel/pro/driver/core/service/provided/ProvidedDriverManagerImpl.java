/*
 * Starts provided driver downloads on the injected executor and tracks each one by provided driver
 * id, as a DownloadTask in tasks. download registers a task and submits run, which fetches every
 * file through DriverFileFetcher into the file service. Under the task's lock, run then either
 * stores the new file ids on the provided driver row or deletes them if the task was cancelled.
 * cancelDownload changes a task's state only under that same lock, so a cancel and a finished
 * download cannot both take effect.
 */
package com.quabevel.pro.driver.core.service.provided;

import com.quabevel.pro.driver.api.DownloadTaskStateRepresentation;
import com.quabevel.pro.driver.api.DownloadTaskStateRepresentation.State;
import com.quabevel.pro.driver.core.model.DriverRepository;
import com.quabevel.pro.driver.core.model.ProvidedDriver;
import com.quabevel.pro.driver.core.service.ProvidedDrivers;
import com.quabevel.pro.fs.api.FileService;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverFileInfo;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverInfo;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverRegistry;
import com.quabevel.pro.validation.Validations;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one download at a time per provided driver. The fetched files are stored, and take the place
 * of the driver's earlier files only when every file arrived and the download was not cancelled.
 */
public class ProvidedDriverManagerImpl implements ProvidedDriverManager {

    private static final Logger log = LoggerFactory.getLogger(ProvidedDriverManagerImpl.class);

    /**
     * File type the downloaded jars are saved under in the file service.
     */
    static final String PROVIDED_DRIVER_FILE_TYPE = "provided-driver";

    private final DriverRepository driverRepository;
    private final PlatformDriverRegistry platformDriverRegistry;
    private final DriverFileFetcher driverFileFetcher;
    private final FileService fileService;
    private final ExecutorService executor;
    /**
     * Tasks stay in the map after they end, so a state query keeps reporting a finished task until
     * a new download replaces it.
     */
    private final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();

    @Inject
    public ProvidedDriverManagerImpl(DriverRepository driverRepository,
                                     PlatformDriverRegistry platformDriverRegistry,
                                     DriverFileFetcher driverFileFetcher,
                                     FileService fileService,
                                     @Named("jdbcManagerExecutor") ExecutorService executor) {
        this.driverRepository = driverRepository;
        this.platformDriverRegistry = platformDriverRegistry;
        this.driverFileFetcher = driverFileFetcher;
        this.fileService = fileService;
        this.executor = executor;
    }

    @Override
    public String download(String providedDriverId) {
        // Both lookups run before any task exists, so an unknown or no longer offered driver fails
        // the call without touching tasks.
        final ProvidedDriver providedDriver = getProvidedDriverOrThrow(providedDriverId);
        final PlatformDriverInfo driverInfo = Validations.checkOptional(ProvidedDrivers.findInfo(platformDriverRegistry, providedDriver),
            String.format("Provided driver with id [%s] is not available.", providedDriverId));
        // compute runs atomically per key, so concurrent calls submit only one download while one
        // is in progress; a finished, failed or cancelled task is replaced by a new one.
        tasks.compute(providedDriverId, (id, running) -> {
            if (running != null && running.state == State.IN_PROGRESS) {
                return running;
            }
            final DownloadTask task = new DownloadTask();
            // The task is created before submit, so run gets the same object that goes into the
            // map.
            task.future = executor.submit(() -> run(providedDriver, driverInfo, task));
            return task;
        });
        return providedDriverId;
    }

    @Override
    public DownloadTaskStateRepresentation getDownloadState(String providedDriverId) {
        final ProvidedDriver providedDriver = getProvidedDriverOrThrow(providedDriverId);
        // A recorded task reports its own state and error, including a final one.
        final DownloadTask task = tasks.get(providedDriverId);
        if (task != null) {
            return new DownloadTaskStateRepresentation(task.state, task.error);
        }
        // With no task in memory the state comes from the row: no file ids reads as NOT_STARTED,
        // any file ids as DOWNLOADED.
        return new DownloadTaskStateRepresentation(providedDriver.getFileIds().isEmpty() ? State.NOT_STARTED : State.DOWNLOADED, null);
    }

    @Override
    public void cancelDownload(String providedDriverId) {
        // Called only for its check, so an unknown id throws before tasks is read.
        getProvidedDriverOrThrow(providedDriverId);
        final DownloadTask task = tasks.get(providedDriverId);
        if (task == null) {
            return;
        }
        // A task that run already marked DOWNLOADED or FAILED is left unchanged.
        synchronized (task) {
            if (task.state != State.IN_PROGRESS) {
                return;
            }
            task.state = State.CANCELLED;
        }
        // Interrupting the worker cuts short a blocking fetch; files that arrive anyway are
        // deleted because run checks for CANCELLED before storing them.
        task.future.cancel(true);
    }

    private void run(ProvidedDriver providedDriver, PlatformDriverInfo driverInfo, DownloadTask task) {
        // Ids of the files saved so far, so a failure or a cancel deletes exactly those.
        final List<String> fileIds = new ArrayList<>();
        try {
            for (PlatformDriverFileInfo fileInfo : driverInfo.getFiles()) {
                // Files are fetched one after another in the order of the info's list; each stream
                // is closed once its file is saved, also when saving throws.
                try (InputStream content = driverFileFetcher.fetch(fileInfo)) {
                    fileIds.add(fileService.saveFileContent(PROVIDED_DRIVER_FILE_TYPE, driverFileFetcher.getFileName(fileInfo), content).getId());
                }
            }
            // The cancel check and the row update share the lock with cancelDownload: either the
            // cancel comes first and the new files are deleted, or the row is updated and the
            // later cancel finds DOWNLOADED and does nothing.
            synchronized (task) {
                if (task.state == State.CANCELLED) {
                    fileIds.forEach(fileService::deleteFile);
                    return;
                }
                // Only the file ids change; id, platform and version are copied from the row read
                // when the download started.
                driverRepository.updateProvidedDriver(new ProvidedDriver(providedDriver.getId(),
                                                                    providedDriver.getPlatform(),
                                                                    providedDriver.getVersion(),
                                                                    fileIds));
                task.state = State.DOWNLOADED;
            }
            // Only one download of a driver runs at a time, so these are still the files it replaced.
            try {
                // A failure here is only logged, because the new files are already on the row and
                // the task counts as DOWNLOADED.
                providedDriver.getFileIds().forEach(fileService::deleteFile);
            } catch (Exception e) {
                log.warn("Could not delete earlier files of provided driver {}", providedDriver.getId(), e);
            }
        } catch (Exception e) {
            // Any fetch, save or update failure ends here, and the files this run saved are
            // deleted so none is left without a row referring to it.
            log.error("Download of provided driver {} failed", providedDriver.getId(), e);
            fileIds.forEach(fileService::deleteFile);
            synchronized (task) {
                // A task that is already CANCELLED keeps that state, so a failure caused by the
                // cancel's interrupt is not reported as FAILED.
                if (task.state == State.IN_PROGRESS) {
                    task.state = State.FAILED;
                    task.error = e.getMessage();
                }
            }
        }
    }

    private ProvidedDriver getProvidedDriverOrThrow(String providedDriverId) {
        return Validations.checkOptional(driverRepository.getProvidedDriverById(providedDriverId),
            String.format("Provided driver with id [%s] does not exist.", providedDriverId));
    }

    /**
     * Shared by request threads and the worker; the fields are volatile so that reads outside the
     * lock see the latest values.
     */
    private static class DownloadTask {
        private volatile State state = State.IN_PROGRESS;
        private volatile String error;
        /**
         * Set by download after submit and read only by cancelDownload.
         */
        private volatile Future<?> future;
    }
}
