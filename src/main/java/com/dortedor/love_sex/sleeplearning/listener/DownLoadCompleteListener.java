/*
 * Callbacks through which a download reports failure or a finished file.
 */
package com.dortedor.love_sex.sleeplearning.listener;

public interface DownLoadCompleteListener {

	void onError();

	void onDownloadComplete();
}
