package com.fs.arpg;

/** Type of a GameScreen field that nothing uses yet. */
final class ConfirmBox {
}
