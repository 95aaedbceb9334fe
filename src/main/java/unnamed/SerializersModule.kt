package unnamed

interface d78
