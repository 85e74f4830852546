/*
 * Names a RecordListener subtype that declares no members of its own.
 */
package unnamed;

public interface PlayerHandle extends RecordListener
{
}
