package com.dortedor.love_sex.sleeplearning.utils;

import android.os.Environment;

public interface Constatnts {

	/** The folder that holds the downloaded audio. */
	String DIR = Environment.getExternalStorageDirectory() + "/SleepLearning";
}
