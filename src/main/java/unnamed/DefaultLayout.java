package unnamed;

/**
 * Adds nothing to BaseView; it is a separate type name only.
 */
class DefaultLayout extends BaseView
{
}
