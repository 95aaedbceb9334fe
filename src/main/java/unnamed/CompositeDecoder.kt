package unnamed

interface p81
