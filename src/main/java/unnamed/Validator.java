/*
 * Checks a string, returning true or false or throwing LoadException.
 */
package unnamed;

public interface Validator
{
	boolean validate( String text ) throws LoadException;
}
