/*
 * Callbacks for an asynchronous update check, with one method per outcome: a downloadable version
 * found, or one of four other results.
 */
package com.dralatro.updatechecker;

public interface ASyncCheckResult {

	void versionDownloadableFound(String versionName, String versionNumber, String updateName, String downloadUrl,
            String updateContent);

	void appUnpublished(int code, String message);

	void multipleApksPublished();

	void storeError();

	void networkError();
}
