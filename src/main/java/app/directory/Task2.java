/*
 * A unit of work whose execute may fail with a CheetahException.
 */
package app.directory;

import com.seltetor.cheetahdirectoryandroidlib.utils.CheetahException;

public interface Task2 {
	 public void execute() throws CheetahException;
	}
