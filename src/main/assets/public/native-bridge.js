window.Capacitor = window.Capacitor || { isNativePlatform: () => true };
