/*
 * A checked exception that carries only a message and is visible within this package.
 */
package gardevex.debug;

class InfiniteLoopException extends Exception
{
	InfiniteLoopException(String message)
	{
		super(message);
	}
}
