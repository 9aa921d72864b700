/*
 * Moves a weapon's shot from the target's position after a moving target shape, checking hits each
 * frame and reporting completion to its projectile timer. startAction must run first: it stores
 * target and damage, enters state 1 and places the shot. update steps the target, moves toward it
 * under tile clamping, tries hits chosen by the owner's entity type, and otherwise may spawn an
 * impact effect and enter state 2. Finishing counts the timer down once.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.progress.ColorUtil;
import app.progress.ColorGradient;
import app.game.Extremes;
import app.game.FixedMath;
import app.game.Point;
import app.game.Rect;
import app.shape.Shape;
import engine.map.Viewport;

public class UnitMoveAction extends Entity
{
	private ProjectileTimer timer;

	private Weapon shotType;
	
	private Shape target;
	
	private short hitAmount;
	private short damage;
	private short radius;
	private short startX;
	
	private boolean finished;

	private static ColorGradient attackMarker;
	private static ColorGradient moveMarker;
	
	public UnitMoveAction(ProjectileTimer timer, Weapon shotType)
	{
		super();
		
		this.entityType = 7;
		this.timer = timer;
		this.shotType = shotType;

		// A negative radius disables the range check in update.
		this.radius = timer.weapon.radius;
		this.hitAmount = timer.weapon.hitAmount;
	}
	
	/**
	 * The target's pixel position becomes the starting position, and
	 * its tile X is kept as the anchor for the on-screen marker.
	 */
	public void startAction(Shape target, short damage, byte direction)
	{
		this.target = target;
		this.damage = damage;
		
		setAction((byte) 1, direction);
		
		this.bounds.setBounds(this.sprite.data.getCellRect(this.shotType.startPos, 0));
		
		Point pos = readPosition(target);
		setPosition(pos.x, pos.y);
		
		startX = getX();
		
		target.release();
	}
	
	private Point readPosition(Shape target)
	{
		Point pos = new Point();
		
		pos.x = target.getPixelX();
		pos.y = target.getPixelY();
		
		return pos;
	}
	
	public byte getMode()
	{
		// Mode 1 hits enemies, boss and blocks; any other value hits the player scene.
		return timer.owner.entityType;
	}
	
	public void update()
	{
		if (isRemoved())
		{
			return;
		}
		
		// Cleared each frame so an earlier frame's blocked flag cannot end the shot in issueMove.
		setBlocked(false);

		byte state = getState();

		if (state == 1 || state == 3)
		{
			this.target.step();

			if (state == 1)
			{
				// Only state 1 checks range; once out of range, state 3 keeps chasing without
				// rechecking.
				if (radius >= 0 && isOutOfRange())
				{
					setState((byte) 3);
				}
			}
			
			short curX = getX();
			short curY = getY();

			Point pos = readPosition(this.target);
			
			int dx = pos.x - curX;
			int dy = pos.y - curY;
			
			boolean clampedX = adjustHorizontal(dx);
			boolean clampedY = adjustVertical(dy);
			
			// When only the horizontal step was clamped, the vertical step is undone.
			if (clampedX && !clampedY)
			{
				setY(curY);
			}

			byte mode = getMode();
			
			boolean issuing = false;

			if (mode == 1)
			{
				issuing = tryActionInRange();
			}
			else
			{
				issuing = tryAttackTarget();
			}
			
			if (!issuing)
			{
				issueMove(dx, dy, clampedX, clampedY);
			}
		}
		else if (state == 2)
		{
			if (sprite.isLastStep())
			{
				setFinished(true);
			}
		}
		
		if (!this.isPaused())
		{
			sprite.nextStep();
		}
		
		// Leaving the view padded by four tiles finishes the shot in any state.
		if (!isVisibleOnScreen())
		{
			setFinished(true);
		}
	}
	
	private boolean isVisibleOnScreen()
	{
		Rect screenRect = canvas.getScreenMapper().getViewRect();
		
		Rect rect = new Rect(screenRect);
		Rect bounds = getBounds();
		
		// margin of four tiles around the visible area
		int border = 4;

		int dx = border * canvas.getTileWidth();
		int dy = border * canvas.getTileHeight();
		
		rect.x -= dx;
		rect.y -= dy;
		
		// Each side gets one margin, so with 16-pixel tiles the width grows by 128.
		rect.width += dx << 1;
		rect.height += dy << 1;
		
		return bounds.intersects(rect);
	}
	
	private void issueMove(int dx, int dy, boolean clampedX, boolean clampedY)
	{
		int effectX = getX();
		int effectY = getY();
		
		byte facing = getFacing();

		boolean allowMove = false;

		// Unclamped movement ends the shot only on a blocked flag or a block in the shot tile
		// mask; clamped movement always ends it.
		if ((clampedX || clampedY) == false)
		{
			if (isBlocked())
			{
				allowMove = true;
			}
			else
			{
				allowMove = checkBlocked(GameController.getInstance().shotTileMask);
			}
		}
		else
		{
			// On each clamped axis the effect moves to the cell edge in the direction of travel; a
			// zero delta keeps the shot's coordinate.
			Rect cell = this.sprite.createCell(this.shotType.startPos, 0);
			
			if (clampedX)
			{
				if (dx > 0)
				{
					effectX = cell.x + cell.width;
				}
				else if (dx < 0)
				{
					effectX = cell.x;
				}
			}
			
			if (clampedY)
			{
				if (dy > 0)
				{
					effectY = cell.y + cell.height;
				}
				else if (dy < 0)
				{
					effectY = cell.y;
				}
			}
			
			allowMove = true;
		}

		if (allowMove)
		{
			int action;
			
			if (getMode() == 1)
			{
				action = 7;
			}
			else
			{
				action = 7;
			}
			
			GameController.getInstance().addEffectAt((byte)action, facing, effectX, effectY).setTimer(1);

			// Enters state 2; update then waits for the sprite's last step before finishing.
			finishAction();
		}
	}
	
	private boolean isOutOfRange()
	{
		// Squared distances avoid a square root; with radius 3 the limit is fromLong(9), and
		// reaching it counts as out of range.
		long distance = FixedMath.squaredDistance(this.target.getPixelX(), getX()) + FixedMath.squaredDistance(this.target.getPixelY(), getY());
			
		long range = FixedMath.fromLong(this.radius * this.radius);
		
		if (distance >= range)
		{
			return true;
		}
		
		return false;
	}
	
	protected boolean adjustHorizontal(int dx)
	{
		if (dx == 0)
		{
			return false;
		}
		
		int d0 = dx;
		int d1 = clampX(dx);
		int d2 = clampStep(GameController.getInstance().shotTileMask, dx);
		
		int best = 0;
		
		if (dx > 0)
		{
			// Positive dx applies the largest of the requested, clampX and clampStep deltas,
			// negative the smallest; e.g. dx 5 with results 3 and 5 applies 5 and returns false,
			// since it equals dx.
			best = Extremes.max(new int[] { d0, d1, d2 });
		}
		else
		{
			best = Extremes.min(new int[] { d0, d1, d2 });
		}
		
		moveBy(best, 0);
		
		return best != dx;
	}

	protected boolean adjustVertical(int dy)
	{
		if (dy == 0)
		{
			return false;
		}
		
		int d0 = dy;
		int d1 = clampY(dy);
		int d2 = clipVertical(GameController.getInstance().shotTileMask, dy);
		
		int best = 0;
		
		if (dy > 0)
		{
			best = Extremes.max(new int[] { d0, d1, d2 });
		}
		else
		{
			best = Extremes.min(new int[] { d0, d1, d2 });
		}
		
		moveBy(0, best);
		
		return best != dy;
	}
	
	public void setFinished(boolean finished)
	{
		super.setFinished(finished);

		if (finished)
		{
			notifyFinished();
		}
	}
	
	private void notifyFinished()
	{
		// The flag keeps countdown to one call even if finishAction and a later setFinished(true)
		// both arrive.
		if (!finished)
		{
			this.timer.countdown();
			
			finished = true;
		}
	}
	
	protected void handleEvent(byte code, byte direction)
	{
		// Codes 1 to 3 pick a move frame; other codes keep the frame but still set the direction.
		switch (code)
		{
			case 1:
				sprite.setFrame(this.shotType.moveSprites[0]);
			break;
			
			case 2:
				sprite.setFrame(this.shotType.moveSprites[1]);
			break;
			
			case 3:
				sprite.setFrame(this.shotType.moveSprites[2]);
			break;
		}

		setDirection(direction);
	}
	
	private void finishAction()
	{
		setState((byte) 2);
		
		notifyFinished();
	}
	
	private void completeMove()
	{
		setFinished(true);
	}
	
	private boolean tryAttackTarget()
	{
		boolean canAttack = false;
		
		BattleScene battleScene = GameController.getInstance().player;
		
		// Only an active scene is hit; it records this shot as attacker and takes hitAmount before
		// effects are queued.
		if (battleScene.isActive())
		{
			Rect bounds = getBounds();

			canAttack = canHit(battleScene, bounds, damage);
			
			Vector list = new Vector();
			
			list.addElement(battleScene);
			
			if (canAttack)
			{
				battleScene.setAttacker(this);
				
				applyHit(battleScene, hitAmount, false);
				
				queueEffects(list, battleScene.getFacing());

				completeMove();
				
				// Mode 3 needs the active boss to be a FirstBoss for this cast.
				if (getMode() == 3)
				{
					((FirstBoss)GameController.getInstance().activeBoss).advanceLevel();
				}
			}
		}
		
		return canAttack;
	}
	
	private boolean tryActionInRange()
	{
		BattleScene battleScene = GameController.getInstance().player;
		
		Rect bounds = getBounds();
		
		// A target x velocity of 0 or less selects facing 1, any other facing 2.
		byte facing = 2;
		
		if ((int)FixedMath.fromLong(target.getPixelVelocityX()) <= 0)
		{
			facing = 1;
		}
		
		// Enemies, then boss, then blocks; the first non-empty list ends the shot and skips the
		// rest.
		Vector list = battleScene.hitEnemies(this, bounds, damage, hitAmount, facing, true);
		
		int count = list.size();
		
		if (count > 0)
		{
			queueEffects(list, facing);
			
			completeMove();
			
			return true;
		}
		
		list = battleScene.hitBoss(this, bounds, damage, hitAmount, facing, true);
		
		count = list.size();
		
		if (count > 0)
		{
			queueEffects(list, facing);
			
			completeMove();
			
			return true;
		}
		
		list = battleScene.hitBlocks(this, bounds, true);
		
		count = list.size();
		
		if (count > 0)
		{
			for (int i = 0; i < count; i++)
			{
				Walker walker = (Walker)list.elementAt(i);
				
				int x = walker.getPosX();
				int y = getY();
				
				GameController.getInstance().addEffectAt((byte)7, facing, x, y).setTimer(1);
			}
			
			completeMove();
			
			return true;
		}
		
		return false;
	}

	private void queueEffects(Vector list, byte facing)
	{
		int count = list.size();
		
		for (int i = 0; i < count; i++)
		{
			// Elements must be ClampedScroller; each effect uses its x and this shot's y, without
			// a timer.
			ClampedScroller scroller = (ClampedScroller)list.elementAt(i);
			
			int x = scroller.getX();
			int y = getY();
			
			GameController.getInstance().addEffectAt((byte)7, facing, x, y);
		}
	}
	
	public void paint(Graphics g)
	{
		// Drawn only under all these conditions; super.paint afterwards draws the sprite over the
		// marker.
		if (getMode() == 1)
		{
			if (this.timer.weapon.lockMode == 1)
			{
				if (this.timer.weapon.canAttack == 1)
				{
					long time = timer.weapon.timeline[0];
					
					if (time == 0 || time == Weapon.NO_ITEM)
					{
						byte state = getState();
						
						if (state == 1 || state == 3)
						{
							if (timer.weapon.unitKind == UnitKind.KIND_FIRST)
							{
								drawMarker(g, attackMarker, startX);
							}
							else if (timer.weapon.unitKind == UnitKind.KIND_SECOND)
							{
								drawMarker(g, moveMarker, startX);
							}
						}
					}
				}
			}
		}
		
		super.paint(g);
	}
	
	private void drawMarker(Graphics g, ColorGradient marker, int x2)
	{
		int xf = (int)FixedMath.fromLong(target.getPixelVelocityX());
		
		// A target with zero x velocity gets no marker.
		if (xf == 0)
		{
			return;
		}
		
		Viewport mapper = canvas.getScreenMapper();
		
		int x = getX();
		int y = getY();
		
		int end = x2;
		
		int dx = Math.abs(x - end);
		int h = 2;
		int dir = 0;
		
		boolean flip = false;
		
		int xm = mapper.toScreenX(x);
		int ym = mapper.toScreenY(y);
		
		ym -= 1;
		
		int total = marker.getLength();
		
		// Length is the distance back to startX, capped by the gradient: x 200, startX 50 gives
		// 150, then the cap.
		if (dx > total)
		{
			dx = total;
		}
		
		// Positive velocity shifts the bar left by its length and flips it, so it ends at the
		// shot.
		if (xf > 0)
		{
			xm -= dx;
			flip = true;
		}

		marker.draw(g, xm, ym, dx, h, dir, flip);
	}
	
	private static void initMarkers()
	{
		int span = 128;
		int fromAlpha = ColorUtil.percentToAlpha(70);
		int toAlpha = ColorUtil.percentToAlpha(30);
		
		attackMarker = new ColorGradient(span, false);
		attackMarker.setColors(0xff3f3f, 0xfff7bf);
		attackMarker.setAlphaRange(fromAlpha, toAlpha);

		moveMarker = new ColorGradient(span, false);
		moveMarker.setColors(0x5cbcff, 0xffffff);
		moveMarker.setAlphaRange(fromAlpha, toAlpha);
	}

	static
	{
		initMarkers();
	}
}
