package com.gardevia.core;

import com.jalnozo.devtech.NvEventQueueActivity;

/** The game activity, started by the launcher's com.gardevia.game.GTASA. */
public class GTASA extends NvEventQueueActivity {
}
