/*
 * Checks that the shared generator gives no duplicate ids when four pool threads each draw 20000
 * ids at once. The ids are collected in a concurrent set, whose size must then be 80000.
 */
package xyz.talremex.common.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class SnowFlakeIdUtilsTest {

    @Test
    void idsFromSeveralThreadsAreDistinct() throws Exception {
        Set<Long> ids = ConcurrentHashMap.newKeySet();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<?>> tasks = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            tasks.add(pool.submit(() -> {
                for (int i = 0; i < 20000; i++) {
                    ids.add(SnowFlakeIdUtils.getInstance().nextId());
                }
            }));
        }
        for (Future<?> task : tasks) {
            // get() waits for each task and rethrows any exception from it, so the set is complete
            // before the size check.
            task.get();
        }
        pool.shutdown();
        assertThat(ids).hasSize(80000);
    }
}
