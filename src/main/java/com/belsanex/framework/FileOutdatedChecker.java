/*
 * Reports whether a file's modification time has changed since it was last read, with an optional
 * minimum interval between reads. The outdated flag starts true, so the first call records the
 * file time and reports a change. The flag stays set until setOutdated(false) clears it. A period
 * of -1 stops rereading the file after the first check.
 */
package com.belsanex.framework;

import java.io.File;

public class FileOutdatedChecker implements IOutdatedChecker {
	// 要检查的文件，该类只检查文件的时间戳的改变
	private File fileToCheck;
	private long lastModified = -1;
	private int checkPeriodInSecond = 0;
	private long lastCheckTime;
	private boolean isOutdated = true;
	
	public void setFile(File file) {
		fileToCheck = file;
	}
	@Override
	public void setOutdated(boolean isOutdated) {
		this.isOutdated = isOutdated;
		
	}

	@Override
	public boolean isOutdated() {
		if (this.isOutdated) {
			// The file time is taken now, so that the same time is not reported again.
			lastCheckTime = System.currentTimeMillis();
			lastModified = this.fileToCheck.lastModified();
			return isOutdated; // 如果外部设置成需要刷新，则一定刷新
		}
		// Throttling applies only once a check has recorded a time; with the period at 0, every
		// call reads the file time.
		if (lastModified != 0 && lastCheckTime != 0) {
			if (checkPeriodInSecond == -1)
				return false; // 标明不做动态更新
			else if (checkPeriodInSecond > 0) {
				long currentTS = System.currentTimeMillis();
				
				// Example: with a period of 30 and the last check 20 s ago, deltaTS is 20, so the
				// file is not read.
				long deltaTS = (currentTS - lastCheckTime) / 1000; // 如果小于Period时间，则不刷新，避免频繁在短时间内检查修改时间。
			
				if (deltaTS < this.checkPeriodInSecond) {
					return false;			
				}						
			} 					
		}
		lastCheckTime = System.currentTimeMillis();
		final long lastModified = this.fileToCheck.lastModified();
		// Any difference in the time, earlier or later, marks the file outdated.
		if (lastModified != this.lastModified) {
			isOutdated = true;
			this.lastModified = lastModified;
		}
		return isOutdated;
	}

}
