package com.fs.arpg;

/**
 * A game script from /script/NAME: a short record count, then per record a short (the byte
 * length of the rest), a byte opcode and its arguments. start() runs records from position until
 * one waits or the script ends.
 */
public final class SceneManager2 {
    /** Opcode of the record last run (53 = waiting for scene actors). */
    int stateId;
    /** 42 while a timed wait runs. */
    int type;
    /** Index of the next record; a waiting record keeps its own index, so a save repeats it. */
    int position;
    /** The resource name, kept for the save. */
    final String name;
    private final byte[] data;
    private final int count;
    private RecordReader reader;
    /** Index of the record the reader stands at. */
    private int at;
    private boolean waiting;
    /** Where an answer leads: no on 400, yes on any other. */
    private int yes;
    private int no;

    SceneManager2(String name) {
        this.name = name;
        data = Drawing.loadResource("/script/" + name);
        reader = new RecordReader(data);
        count = reader.count();
    }

    /** The answer a waiting record gets: 0 done, 200 yes, 400 no. */
    final void onEvent(int code, Object arg) {
        if (waiting) {
            waiting = false;
            type = 0;
            position = code == 400 ? no : yes;
        }
    }

    final boolean isFinished() {
        return position >= count;
    }

    /** False while a record waits or the message it showed is open. */
    final boolean canRun() {
        return !waiting && !Game.screen.messageBox.isOpen();
    }

    final void start() {
        while (canRun() && position < count) {
            if (at != position) {
                reader = new RecordReader(data);
                for (at = 0; at < position; at++) {
                    for (int n = reader.readShort(); n > 0; n--) {
                        reader.readByte();
                    }
                }
            }
            run();
        }
    }

    /** Drops a wait and goes on as after a plain answer. */
    final void reset() {
        onEvent(0, null);
    }

    final void resume() {
        reset();
        start();
    }

    /** Runs the record at the reader: the opcode table. */
    private void run() {
        RecordReader r = reader;
        GameScreen s = Game.screen;
        r.readShort();
        stateId = r.readByte() & 0xFF;
        position = yes = no = ++at;
        switch (stateId) {
            case 1: // message (UTF); the next record waits until it is closed
                s.messageBox.showMessage(r.readString());
                break;
            case 2: // question (UTF, short yes record, short no record)
                s.messageBox.mode = 7;
                s.messageBox.confirm(r.readString().toCharArray());
                yes = r.readShort();
                no = r.readShort();
                await(s);
                break;
            case 3: // timed wait (short ticks)
                type = 42;
                s.cooldownTimer = r.readShort() * 100L;
                await(s);
                break;
            case 4: // story (UTF, pages split by '$'), until the pager ends
                s.showStory(r.readString().toCharArray());
                await(s);
                break;
            case 5: // flag (UTF name, short value)
                s.flagTable.put(r.readString(), new Integer(r.readShort()));
                break;
            case 6: // play (short map id): a new hero on the map, the loading screen gone
                PlayerState p = new PlayerState();
                p.name = "Văn Thanh Hòe";
                p.loadFile("role1.dat");
                p.level = 1;
                p.init();
                Game.player = p;
                TileMap.open(r.readShort());
                s.initMinimap();
                Game.world.setPlayer(p);
                s.state = 2;
                SceneManager.reset();
                s.updateCamera();
                break;
            case 7: // accept main quest (short index)
                MainController.getInstance().getEntries()[r.readShort()].accepted = true;
                MainController.getInstance().refresh();
                break;
            default: // 0: end
                position = count;
                break;
        }
    }

    private void await(GameScreen s) {
        waiting = true;
        position = at - 1;
        s.activeScreen = this;
    }
}
