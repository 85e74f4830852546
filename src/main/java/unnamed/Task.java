/*
 * Unit of scheduled work: process runs repeatedly, finish on removal.
 */
package unnamed;

public interface Task
{
    public boolean process(int n);

    public void finish(int n);

    public String getTaskName();
}
