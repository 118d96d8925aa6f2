window.ojudeConfig = { updates: true };
