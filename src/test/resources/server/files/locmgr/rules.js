// Location manager rules: a location shows when the PSDK is ready (or the location is forced) and the game has
// reported it at least "minReports" times (per location, default 0); its source is the first one configured.
function isLocationReady(input) {
    var state = JSON.parse(input), game = state.gameState;
    var location = state.locationMgrConfig.locations[game.locationToCheck];
    if (!location.forceShow && !(game.isPsdkReady && game.locationMgrEnabled)) {
        return {show: false, reason: "not ready or disabled", code: "1"};
    }
    if (game.locationReportCount < (location.minReports || 0)) {
        return {show: false, reason: "not reported enough", code: "2"};
    }
    return {show: true};
}

function getNextSource(input) {
    var state = JSON.parse(input);
    return {source: state.locationMgrConfig.locations[state.gameState.locationToCheck].source[0]};
}
