package com.lorsatia.tbird;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorsatia.tbird.core.engine.persistentStore.PersistentStoreManager;
import com.lorsatia.tbird.sdk.job.TweetyBirdDebugJobService;
import com.lorsatia.tbird.sdk.job.TweetyBirdJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugJobTest {

    @Test
    public void aDebugJobWithoutConfigurationLeavesTheCollectionJobFree() throws Exception {
        TbTestSupport.resetSdk();
        TbTestSupport.startSdk(RuntimeEnvironment.getApplication(), "device-6");
        // Deleting the stored engine configuration, then resetting, makes the next start run
        // without one.
        PersistentStoreManager.getInstance().getDatabase().getWritableDatabaseWrapper()
                .execSql("delete from persistent_context where key = 'engine_config'");
        TbTestSupport.resetSdk();

        TweetyBirdDebugJobService debugJob = Robolectric.setupService(TweetyBirdDebugJobService.class);
        // False: there is no debug work, so the job ends at once and holds nothing.
        assertFalse(debugJob.onStartJob(null));

        TweetyBirdJobService job = Robolectric.setupService(TweetyBirdJobService.class);
        // A debug job ended this way must not keep the collection job from starting.
        assertTrue("the collection job may start", job.onStartJob(null));
        // Stops the work started above so it does not run on past the test.
        job.onStopJob(null);
    }
}
