package com.fs.arpg;

/** Type of GameScreen's confirmBox field, which nothing sets or reads. */
final class ConfirmBox {
}
