package unnamed

interface r58
