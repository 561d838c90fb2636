/*
 * Base for world objects: every hook does nothing and canInteract returns false, so a subclass
 * overrides only the behaviour it needs.
 */
package unnamed;

public class GameObject implements PaintTask {

    public AnimationSprite animator;
    public byte kind;
    public short id;
    public boolean spent = false;
    /**
     * New objects start on layer 3 and not spent.
     */
    public byte layer = 3;

    public void onSpawn(int posX, int posY, int posZ, Object argument) {

    }

    public boolean canInteract(int posX, int posY, int posZ) {

        return false;
    }

    public void onContact(CaveGame game) {

    }

    public void onFrame(int deltaTime, CaveGame game) {

    }

    public void render(Renderer renderer, int strip) {

    }
}
