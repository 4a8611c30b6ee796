package com.fs.arpg;

/** Type of GameScreen's trade field, which nothing sets or reads. */
final class Trade {
}
