package com.fs.arpg;

/** Type of GameScreen's particles field, which nothing sets or reads. */
final class Particle {
}
