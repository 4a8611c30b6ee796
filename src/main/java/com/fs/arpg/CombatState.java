package com.fs.arpg;

/** Type of GameScreen's combatState field, which nothing sets; it is only cleared. */
final class CombatState {
}
