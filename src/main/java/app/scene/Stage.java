package app.scene;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Simulation container that owns the particle pool, drawing root, motion tween,
 * and per-frame effect list.
 */
public class Stage {
	/** Queue created with the stage and not otherwise used. */
	private Vector pending;
	/** Controller used to initialize newly spawned sprites. */
	private Tween tween;
	/** Per-frame behaviors applied to every active sprite. */
	private Vector effects;
	/** Drawable hierarchy used when rendering sprites. */
	private Drawable root;
	/** Fixed pool of sprite slots reused for spawned elements. */
	private Sprite[] sprites;
	/** Controls whether simulation and rendering run. */
	private boolean active;
	/** Controls whether recycled sprites are replenished automatically. */
	private boolean autoSpawn;
	/** Lower bound for each sprite's bounced value. */
	private int bounceMin;
	/** Upper bound for each sprite's bounced value. */
	private int bounceMax;

	/**
	 * Sets the movement tween used for newly spawned sprites.
	 */
	public void setEmitter(Tween tween) {
		this.tween = tween;
	}

	/**
	 * Returns the active spawn tween.
	 */
	public Tween getEmitter() {
		return tween;
	}

	/**
	 * Adds one per-frame effect to the stage.
	 */
	public void addEffect(Effect effect) {
		effects.addElement(effect);
	}

	/**
	 * Returns one registered effect by index.
	 */
	public Effect getEffect(int index) {
		return (Effect) effects.elementAt(index);
	}

	/**
	 * Returns the number of registered effects.
	 */
	public int getEffectCount() {
		return effects.size();
	}

	/**
	 * Sets the root drawable used to render sprites.
	 */
	public void setSpriteRenderer(Drawable root) {
		this.root = root;
	}

	/**
	 * Returns the active root drawable.
	 */
	public Drawable getRoot() {
		return root;
	}

	/**
	 * Returns one raw sprite slot from the pool.
	 */
	public Sprite getSprite(int idx) {
		return sprites[idx];
	}

	/**
	 * Creates a stage with a fixed pool of sprites.
	 */
	public Stage(int numSprites) {
		// The pool size is fixed here. Spawning only reuses slots and never grows the array.
		sprites = new Sprite[numSprites];
		for (int i = 0; i < numSprites; i++)
			sprites[i] = new Sprite();
		// setEmitter must be called before update when autoSpawn is on, and before any spawnSprites
		// call, because both dereference the tween.
		tween = null;
		pending = new Vector();
		effects = new Vector();
		autoSpawn = true;
		active = true;
	}

	/**
	 * Runs one simulation step.
	 */
	public void update() {
		// While inactive, update and draw both return early, so all sprite state stays frozen.
		if (!active) return;
		// Expiry and respawn run first, then effects, then movement. A sprite spawned this frame
		// therefore gets effects and moves before it is drawn.
		updateSprites();
		applyEffects();
		moveSprites();
	}

	/**
	 * Draws every currently visible sprite through the configured root drawable.
	 */
	public void draw(Graphics g) {
		if (!active) return;
		int count = getSpriteCount();
		for (int i = 0; i < count; i++) {
			Sprite sprite = sprites[i];
			// root.update below runs even when no sprite is visible, so root must be set whenever
			// the stage is active.
			if (sprite.visible) root.draw(g, sprite);
		}
		root.update();
	}

	/**
	 * Enables or disables automatic respawning of expired particles.
	 */
	public void setLooping(boolean autoSpawn) {
		this.autoSpawn = autoSpawn;
	}

	/**
	 * Sets the bounds, clamped to 0..255, used for each sprite's bounced value.
	 */
	public void setBounceRange(int min, int max) {
		// bounceMin is the lower bound and bounceMax the upper bound passed to Sprite.bounce.
		min = ((min < 0) ? 0 : ((min > 255) ? 255 : min));
		max = ((max < 0) ? 0 : ((max > 255) ? 255 : max));
		bounceMin = min; bounceMax = max;
	}

	/** Resumes simulation and rendering. */
	public void start() {
		active = true;
	}

	/** Pauses simulation and rendering without clearing state. */
	public void stop() {
		active = false;
	}

	/**
	 * Returns whether the stage is currently active.
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Expires active particles and optionally asks the tween to reuse dead slots.
	 */
	private void updateSprites() {
		Sprite p;
		int count = getSpriteCount();
		for (int i = 0; i < count; i++) {
			p = sprites[i];
			if (p.visible) p.tickLife();
			// spawnSprites fills the lowest free slot. Earlier dead slots were refilled in this
			// loop, so that slot is normally this one.
			if (!p.visible && autoSpawn) spawnSprites(1);
		}
	}

	/**
	 * Applies each enabled effect to every active particle.
	 */
	private void applyEffects() {
		Sprite p;
		Effect e;
		int numSprites = getSpriteCount();
		int numEffects = getEffectCount();
		// Effects are the outer loop, so each effect finishes all sprites before the next one
		// starts. Effects run in registration order.
		for (int i = 0; i < numEffects; i++) {
			e = getEffect(i);
			if (!e.isEnabled()) continue;
			for (int j = 0; j < numSprites; j++) {
				p = sprites[j];
				if (p.visible) e.apply(p);
			}
		}
	}

	/**
	 * Advances positions using the current fixed-point velocities.
	 */
	private void moveSprites() {
		Sprite p;
		int count = getSpriteCount();
		for (int i = 0; i < count; i++) {
			p = sprites[i];
			if (p.visible) {
				p.position.add(p.velocity);
				// bounce changes only value and step, not position.
				p.bounce(bounceMin, bounceMax);
			}
		}
	}

	/**
	 * Returns the capacity of the internal sprite pool.
	 */
	public int getSpriteCount() {
		return sprites.length;
	}

	/**
	 * Seeds up to {@code count} free slots using the active tween.
	 */
	public int spawnSprites(int count) {
		// The result is the number actually spawned. It is 0 when the tween is disabled and below
		// count when fewer slots are free.
		if (count <= 0) return 0;
		if (!tween.isEnabled()) return 0;
		int spawned = 0;
		int numSprites = getSpriteCount();
		for (int i = 0; i < numSprites; i++) {
			if (!sprites[i].visible) {
				tween.apply(sprites[i]);
				if (++spawned >= count) return spawned;
			}
		}
		return spawned;
	}
}
