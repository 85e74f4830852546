package com.ea.product;

/**
 * Constants shared by the game's controllers and records. Only the rows of the NPC "pm" menu are
 * read: a text per row and the action its row runs; the product defines no rows here.
 */
public interface ProductLabels {

	String[] menuLabels = {};

	String[] menuCommands = {};
}
