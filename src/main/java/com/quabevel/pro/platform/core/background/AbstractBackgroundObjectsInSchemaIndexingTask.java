/*
 * Runs a subclass's doRun as a background indexing job and logs the duration, an abort or a
 * failure instead of letting an exception leave the thread. While run is active it records the
 * running thread. isAborted and checkAborted can then turn an interrupt of that thread into a
 * QuabevelAbortedException that unwinds the read. skipIfFailed isolates sections, so one failed
 * read does not stop the others.
 */
package com.quabevel.pro.platform.core.background;

import com.quabevel.pro.common.exceptions.QuabevelAbortedException;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.AbstractPlatformInstance;
import com.quabevel.pro.platform.commonapi.abort.AbortedSource;

import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the objects under one root object (a database, schema or project) in the background, so
 * that the readers report them to the index. The task is aborted when its thread is interrupted.
 */
public abstract class AbstractBackgroundObjectsInSchemaIndexingTask<P extends AbstractPlatformInstance>
        implements Runnable, AbortedSource {
    private static final Logger log = LoggerFactory.getLogger(AbstractBackgroundObjectsInSchemaIndexingTask.class);

    protected final DbObjectFqn rootObjectFqn;
    protected final P platformInstance;
    /**
     * Set only while run is active. It is volatile so that a check made from another thread sees
     * the current value.
     */
    private volatile Thread runner;
    /**
     * Invoked by every isAborted call that sees an interrupt, so it may run more than once.
     */
    private volatile Runnable onAborted;

    protected AbstractBackgroundObjectsInSchemaIndexingTask(DbObjectFqn rootObjectFqn, P platformInstance) {
        this.rootObjectFqn = rootObjectFqn;
        this.platformInstance = platformInstance;
    }

    protected abstract void doRun();

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        runner = Thread.currentThread();
        try {
            doRun();
            log.info("Indexed {} in {} ms", rootObjectFqn, System.currentTimeMillis() - start);
        } catch (QuabevelAbortedException e) {
            log.info("Indexing of {} aborted", rootObjectFqn);
        } catch (RuntimeException e) {
            log.warn("Indexing of {} failed", rootObjectFqn, e);
        } finally {
            // Cleared so that a later check finds no runner and reports not aborted.
            runner = null;
        }
    }

    /**
     * Runs one read section; a failure is logged and skipped so the remaining sections still run.
     */
    protected <T> Optional<T> skipIfFailed(String section, Supplier<T> read) {
        try {
            // A null result becomes an empty Optional, just as a failure does.
            return Optional.ofNullable(read.get());
        } catch (QuabevelAbortedException e) {
            throw e;
        } catch (RuntimeException e) {
            log.warn("Reading {} of {} failed, skipping it", section, rootObjectFqn, e);
            return Optional.empty();
        }
    }

    @Override
    public boolean isAborted() {
        // Read once into a local so the null check and isInterrupted act on the same thread.
        // isInterrupted leaves the flag set, so repeated checks keep reporting the abort.
        Thread thread = runner;
        boolean aborted = thread != null && thread.isInterrupted();
        if (aborted && onAborted != null) {
            onAborted.run();
        }
        return aborted;
    }

    @Override
    public void checkAborted() {
        if (isAborted()) {
            throw new QuabevelAbortedException("Indexing of %s aborted".formatted(rootObjectFqn));
        }
    }

    @Override
    public void setOnAborted(Runnable callback) {
        this.onAborted = callback;
    }
}
