/*
 * Runnable whose run method calls enterWorldMap on the shared RiskScene, keeping the
 * ActivityScreen it was given.
 */
package unnamed;

final class ScreenRefreshTask implements Runnable
{

    ScreenRefreshTask(ActivityScreen activityscreen)
    {
        owner = activityscreen;
    }

    @Override
    public final void run()
    {
        RiskScene.instance.enterWorldMap();
    }

    private final ActivityScreen owner;
}
