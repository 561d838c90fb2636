package unnamed;

/**
 * AnimationSprite is the object that renders a quad using sprite
 * and alignment controlls in x,y,z with a picked frame from the
 * range of frames.
 */
public final class AnimationSprite implements PaintTask
{
	/**
	 * Used by sprite drawing.
	 */
	public static SpriteDrawer currentCommand;
	/**
	 * One shared draw command is reused by every sprite, so each returned command is valid only
	 * until the next render.
	 */
	public static SpriteDrawer spriteCommand = new SpriteDrawer();

	/**
	 * References animation set, currently playing animation, and also
	 * sets width of current object that uses this sprite.
	 */
	public Formation animation;
	public AnimationSet animationSet;
	public int width;
	public int alpha;

    /**
     * Position of the sprite in world space.
     */
	public int posX;
	public int posY;
	public int posZ;
	
	private int alphaLevel;
	
	private String animationName = "";
	
	private int frameIndex;
	private int frameOffset;	

	/**
	 * Create the animation
	 * @param set Animation set to hold the animations that this
	 *            sprite will reference in "play" method
	 * @param w Fixed width of the sprite, or 0 to use the frame size
	 * @param alpha Scale used when the width is not fixed
	 */
	public AnimationSprite(AnimationSet set, int w, int alpha)
	{
		animationSet = set;
		width = w;
		this.alpha = alpha;
		// 256 means fully opaque; setTransparency subtracts from it.
		alphaLevel = 256;
	}

	/**
	 * Sets the position of the sprite
	 */
	public final void setPosition(int x, int y, int z, int alignMask)
	{
		posX = x;
		posY = y;
		posZ = z;		
	}

	/**
	 * Used by objects to perform animation
	 */
	public final void advance(int dt)
	{		
		if(animation == null) return;

		animationName = getFrameLabel(frameOffset + dt, true);
		if (animationName != null) {
			try {
				play(animationName, 0);
			} catch (Exception ex) {
			}
		}
	}
	/**
	 * Moves the playback to the given offset
	 * @param proposedOffset Offset in milliseconds
	 */
	private void seekFrame(int proposedOffset)
	{
		getFrameLabel(proposedOffset, false);
	}

	/**
	 * Sets the frame from an offset in milliseconds, wrapping out-of-range offsets into the span
	 * so negative offsets also work.
	 */
	private String getFrameLabel(int proposedOffset, boolean performLabeltest)
	{
		frameOffset = proposedOffset;
		frameIndex = proposedOffset / animation.stride;

		if (!(frameIndex < animation.partCount && frameIndex >= 0)) {
			int usedOffset = proposedOffset % animation.span;
			if (usedOffset < 0) {
				usedOffset += animation.span;
			}

			frameIndex = usedOffset / animation.stride;
			if (frameIndex < 0) {
				return null;
			}
		} else {
			// In-range offsets return null here, so no label and no animation change is produced.
			return null;
		}

		String openLabel = null;
		if (performLabeltest) {
			// A label of "-" means no follow-on animation.
			if ((animation.label != null) && (animation.label.trim().compareTo("-") != 0)) {
				openLabel = animation.label;
			}
		}

		return openLabel;
	}
	 
	 /**
	  * Used by objects to perform animation
	  * @param name Name of the animation to play
	  * @param frame Offset to set animation playback to
	  */
	 public final void play(String name, int frame)
	 {	
	  String trimmedName = name.trim();
	  Formation anim = null;	  
	  // The animation is looked up only when the name changes, so replaying the current one just
	  // seeks.
	  if(animation == null || animation.title.compareTo(trimmedName) != 0)
	  {
	   anim = animationSet.findAnimation(trimmedName);	   
	   if(anim == null) { animation = null; System.out.println("Animation non exist: " + name); return; }
	   animation = anim;
	  }	 	  

	  seekFrame(frame);
	 }

	/**
	 * Pack command
	 */
	private SpriteDrawer buildRenderCommand(Renderer r)
	{
		boolean contained;
		RaycastCamera cam = r.camera;
		if(contained = (frameIndex >= 0 && frameIndex < animation.partCount))
		{
			Sprite sp = animation.parts[frameIndex];
			// The offset is reduced by 11 bits, then rotated by camera sine and cosine scaled by
			// 1024 into depth y and lateral z; the camera's cosValue holds the sine of its angle
			// and sinValue the cosine (TrigTables' naming).
			int dx = (posX - cam.posX)>>11;
			int dy = (posY - cam.posY)>>11;			

			int z = (dx*cam.cosValue + dy*cam.sinValue)>>10;
			int y = -(dy*cam.cosValue - dx*cam.sinValue)>>10;
			// Sprites at or nearer than the camera's scale row or beyond its last band are culled.
			if(contained = (y > cam.scale && y < cam.lastBand)) {
				int pixelWid = width > 0?width:sp.height;
				pixelWid = pixelWid * (width > 0?cam.speedTable[y]:alpha);
				pixelWid = pixelWid >> 16;

				int pixelHig = width > 0?pixelWid:sp.width;
				pixelHig = pixelHig * (width > 0?sp.aspect:alpha);
				pixelHig = pixelHig >> 16;

				int screenHalfSize = ((z * cam.stepTable[y])>>8) + r.halfWidth;
				// Rejecta
				if(contained = (screenHalfSize + pixelHig >= 0 && screenHalfSize - pixelHig <= r.width)) {
					// The column index is clamped to 0 through halfWidth-1 before the yTable
					// lookup.
					int index = screenHalfSize>>1;
					if(index < 0)
					{
						index = 0;
					}
					if(index >= r.halfWidth)
					{
						index = r.halfWidth-1;
					}					
					int pixelVert = ((cam.yTable[index]) + ((posZ-cam.posZ)*cam.speedTable[y]>>16));
		            pixelVert = r.height - pixelVert;
		            
		             // Fade grows with depth: y times alphaLevel over 256.
		             spriteCommand.configure(sp, screenHalfSize, pixelVert, pixelHig, pixelWid, cam.levels[y], animation.enabled, (y*alphaLevel)>>8);
		             return spriteCommand;
				}
			}
		}

		// If command wasn't contained, don't return it
		return contained?spriteCommand:null;
	}

	public void setTransparency(int trans)
	{
		alphaLevel = 256 - trans;
	}

	/**
	 * Used by objects to perform animation
	 */
	public final void render(Renderer r, int strip) 
	{
		currentCommand = buildRenderCommand(r);
	    if(currentCommand!=null)currentCommand.render(r, strip);
  	}
	
}
