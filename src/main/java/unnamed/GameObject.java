package unnamed;

/**
 * Base for pooled scene objects; every callback is a no-op by default and subclasses override what
 * they need.
 */
public class GameObject implements PaintTask {

    public AnimationSprite animator;
    public byte kind;
    public short id;
    public boolean active = false;
    /**
     * New objects start on layer 3 and inactive.
     */
    public byte layer = 3;

    public void onSpawn(int posX, int posY, int posZ, Object argument) {

    }

    public boolean canInteract(int posX, int posY, int posZ) {

        return false;
    }

    public void onUpdate(CaveGame game) {

    }

    public void onCommand(int command, CaveGame game) {

    }

    public void render(Renderer renderer, int spriteID) {

    }
}
