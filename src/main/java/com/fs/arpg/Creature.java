package com.fs.arpg;

/** A creature or party member at (posX, posY); it is active while it is in its layer. */
class Creature extends Entity {

    int state;
    int hp;
    int posX;
    int posY;
    int stepX;
    int stepY;
    Layer layer;

    Creature(int x, int y, int hp, Layer layer) {
        this.posX = this.x = x;
        this.posY = this.y = y;
        this.hp = hp;
        this.layer = layer;
    }

    /**
     * Leaving the layer makes the creature inactive. The zeroed step keeps it still until World
     * sets a new one.
     */
    final void pause() {
        layer.items.removeElement(this);
        stepX = stepY = 0;
    }

    final void resume() {
        layer.add(this);
    }

    /** Moves by the step World chose. */
    void update() {
        // Keeps the Entity position x, y equal to posX, posY.
        x = posX += stepX;
        y = posY += stepY;
    }
}
