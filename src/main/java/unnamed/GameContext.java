package unnamed;

/**
 * Type of <code>BaseScreen</code>'s unused overlay field; nothing in the
 * package reads or creates one.
 */
final class GameContext
{
}
