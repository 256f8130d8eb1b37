package com.privotec.publishingsdk.services;

import java.util.Map;

/**
 * Reads game data files as JSON; getData has a string form that returns one section and a map form
 * that returns the whole file.
 */
public interface GameLevelData {
    /**
     * Initializes the game level data service
     *
     * @param Id       This ID is used to generate a path to the asset according to the following:
     *                 'psdk_game_data\%s.json', the %s formatter is replaced with the ID
     * @param dataKey  fetch this dataKey's content for event
     */
    public void init(String Id, String dataKey);

    /**
     * Retrieve data from resources
     *
     * @param file    file name, with or without folder prefix
     * @param section (optional) the section (key) to be returned.
     * @return json with specific section data which is passed, or full file json if no section is set
     */
    public String getData(String file, String section);

    /**
     * Retrieve data from resources
     *
     * @param file    file name, with or without folder prefix
     * @return the full file data
     */
    public Map<String, Object> getData(String file);

    /**
     * Retrieve a data file's content.
     *
     * @param file file name, with or without folder prefix.
     */
    String getDataFileContent(String file);
}
