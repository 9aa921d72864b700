package app.scene;

/**
 * Base class for behaviors that modify particle state each frame.
 */
public abstract class Effect {
	/** Enabled flag that allows the effect to be toggled at runtime. */
	protected boolean enabled = true;

	/**
	 * Re-enables the effect.
	 */
	public void enable() {
		enabled = true;
	}

	/**
	 * Stops this effect from changing sprite state.
	 */
	public void disable() {
		// Stage.applyEffects reads this flag each frame and skips the effect for every sprite
		// while it is false.
		enabled = false;
	}

	/**
	 * Returns whether this effect currently runs.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Mutates one sprite in response to the current frame update.
	 */
	public abstract void apply(Sprite sprite);
}
