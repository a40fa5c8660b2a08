package com.amazon.A3L.authentication.api.client.extensions.fos.auth.oauth2;

import com.amazon.A3L.authentication.appauth.TokenRefresh;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class FOSCredentialsHelper {
    /**
     * In milliseconds.
     */
    private final int FUTURE_TIMEOUT = 3000;

    /**
     * This method triggers a background process to refresh the a3l client access token.
     *
     * @return Background task to refresh the a3l client access token
     */
    public Task<String> refreshToken() {
        TaskCompletionSource<String> refreshTokenTaskCompletionSource = new TaskCompletionSource<>();

        // The outer thread does the waiting, so the caller only receives a Task and is not blocked
        // here. The inner executor runs TokenRefresh. Both are shut down once given their task,
        // so their threads end when it finishes.
        ExecutorService waitingExecutorService = Executors.newSingleThreadExecutor();
        waitingExecutorService.execute(() -> {
            ExecutorService refreshTokenExecutorService = Executors.newSingleThreadExecutor();
            Future<String> futureResponse = refreshTokenExecutorService.submit(new TokenRefresh());
            refreshTokenExecutorService.shutdown();

            try {
                // A timeout, an interruption, or a failure inside TokenRefresh all fail the task.
                // A timeout does not cancel the inner future.
                refreshTokenTaskCompletionSource.setResult(
                        futureResponse.get(FUTURE_TIMEOUT, TimeUnit.MILLISECONDS)
                );
            } catch (Exception e) {
                refreshTokenTaskCompletionSource.setException(e);
            }
        });
        waitingExecutorService.shutdown();

        return refreshTokenTaskCompletionSource.getTask();
    }
}
