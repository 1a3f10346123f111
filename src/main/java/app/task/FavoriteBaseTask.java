/*
 * Base for favorite tasks, holding the FavoriteHelper session that subclasses read when they run.
 */
package app.task;

import app.helpers.FavoriteHelper;

public abstract class FavoriteBaseTask extends BaseTask {
    protected FavoriteHelper session;

    public FavoriteBaseTask(String taskName, FavoriteHelper session) {
        super(taskName);
        this.session = session;
    }
}
