package com.fs.arpg;

/** Type of GameScreen's mapRenderer field, which nothing sets; it is only cleared. */
final class CombatState {
}
