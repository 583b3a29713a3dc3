package com.alsator.template.valueObjects

/**
 * When a file is downloaded, from the DownloadLogic property; `default` stands for the project's default.
 */
enum class DownloadMode {
    /**
     * Java cannot name this constant directly because default is a keyword there, so use
     * valueOf("default").
     */
    default,
    onDemand,
    backgroundFirst,
    backgroundSecond,
    manual
}
