// The page has no unsaved state, so a downloaded update may replace it at any time.
window.ojudeCanApplyAndroidUpdate = () => true;
