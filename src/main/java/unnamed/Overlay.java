package unnamed;

/** A widget that paints itself over its cell. */
public abstract class Overlay extends Widget {

	public abstract void init();
}
